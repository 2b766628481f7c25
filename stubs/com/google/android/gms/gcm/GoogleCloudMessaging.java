/* Stand-in for Google Cloud Messaging's client (a push service that is no longer served and can't be
   reached here): it gives this device a registration id of its own and tells a message's type. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	public String register(String... senderIds) throws IOException {
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}

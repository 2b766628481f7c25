package com.cysaro.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** Hands a GCM message to {@link GcmMessageHandler}, holding a wake lock until it is done. */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName handler = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
		startWakefulService(context, intent.setComponent(handler));
		setResultCode(Activity.RESULT_OK);
	}
}

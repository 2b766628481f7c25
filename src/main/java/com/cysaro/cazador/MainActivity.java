/*
 * Launch entry point that shows nothing itself. On a launch with no stored gcmId it registers for
 * push on a background thread, reports the id and device name to the site, then stores the id.
 * Every onCreate also schedules polling by AlarmService and opens WebViewActivity with this
 * intent's extras, then finishes.
 */
package com.cysaro.cazador;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cysaro.service.AlarmService;
import com.cysaro.utils.MyUtils;
import com.cysaro.utils.ServerUpdates;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		if (settings.getString("gcmId", "").isEmpty()) {
			// The application context is used because the thread may outlive this activity, which
			// finishes at once.
			final Context context = getApplicationContext();
			final String senderId = getString(R.string.gcmSenderId);
			final String projectUrl = getString(R.string.webviewUrl);
			// A thread of its own: ServerUpdates waits on a RequestTask, which an AsyncTask would deadlock on the serial executor.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String gcmId = GoogleCloudMessaging.getInstance(context).register(senderId);
						new ServerUpdates(projectUrl).addRegisteredGCMid(gcmId, new MyUtils().getDeviceName());
						// Stored only after the server call, so if register throws IOException the
						// next launch tries again.
						settings.edit().putString("gcmId", gcmId).commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Each launch builds the same request code and intent, so the alarm replaces the earlier
		// one rather than adding a second.
		PendingIntent pollNotifications = PendingIntent.getService(this, 0, new Intent(this, AlarmService.class), 0);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pollNotifications);

		Intent intent = new Intent(this, WebViewActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}

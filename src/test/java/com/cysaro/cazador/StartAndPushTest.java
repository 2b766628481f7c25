/*
 * Covers the work done outside the web page: launch, first-start push registration and the polling
 * schedule, GCM message handling, and AlarmService polling of the server. Registration and polling
 * finish on other threads, so the tests wait with await. When await runs out of time it returns
 * without failing, and the next assertion reports the timeout. Started services are not run here,
 * so each one is built and driven by hand.
 */
package com.cysaro.cazador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cysaro.gcm.GcmMessageHandler;
import com.cysaro.service.AlarmService;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

public class StartAndPushTest extends AppTest {

	@Test
	public void launchOpensTheSite() {
		// A stored gcmId skips registration, so the server must see none.
		settings.edit().putString("gcmId", "device-1").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(main.isFinishing());

		// Started from the intent MainActivity fired, as the system would do.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView view = web.findViewById(R.id.webView1);
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getSettings().getUserAgentString().endsWith(" " + web.getString(R.string.user_agent_suffix)));
		assertTrue(server.registrations.isEmpty());
	}

	@Test
	public void firstStartRegistersForPushAndSchedulesPolling() throws InterruptedException {
		Robolectric.setupActivity(MainActivity.class);
		// The id is stored only after the server call, so once it appears the server must hold it.
		await(() -> !settings.getString("gcmId", "").isEmpty());
		assertTrue(server.registrations.containsKey(settings.getString("gcmId", "")));
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The alarm's PendingIntent is unwrapped to check that it starts AlarmService.
		Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), scheduled.getComponent().getClassName());
	}

	@Test
	public void pushMessageShowsNotificationOpeningTheTarget() {
		// Shaped like a GCM push: every value is a string extra, including notifId "5".
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cysaro.cazador")
				.putExtra("title", "Sale").putExtra("message", "Half price").putExtra("targetUrl", "deals")
				.putExtra("notifId", "5").putExtra("lightStatus", "1").putExtra("soundStatus", "1");
		// Sent ordered because GcmBroadcastReceiver sets a result code; idling the main looper
		// then delivers it.
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmMessageHandler.class.getName(), handed.getComponent().getClassName());

		Robolectric.buildIntentService(GcmMessageHandler.class, handed).create().handleIntent();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("deals", opens.getStringExtra("targetNotifUrl"));
		// The string notifId "5" must come through as the int extra notifyId 5.
		assertEquals(5, opens.getIntExtra("notifyId", 0));

		Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cysaro.cazador")
				.putExtra("message_type", "deleted_messages");
		app.sendOrderedBroadcast(deleted, null);
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GcmMessageHandler.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void pollingShowsTheNewestNotificationOnce() throws Exception {
		server.addNotification(5, "Sale", "Big sale", "Half price", "deals");
		settings.edit().putInt("userId", 7).commit();
		// Flags 0 and start id 1; the poll ends later with the service stopping itself.
		awaitStop(Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get());
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		ShadowNotificationManager notifications = shadowOf(manager);
		assertEquals(1, notifications.size());
		assertEquals("Big sale", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(5, settings.getInt("lastNotId", 0));
		// The server records "type id userid", here a send report for notification 5 by user 7.
		assertEquals(List.of("send 5 7"), server.notifyUpdates);

		// Cleared so a repeat notification would be counted below.
		manager.cancelAll();
		awaitStop(Robolectric.buildService(AlarmService.class).create().startCommand(0, 2).get());
		assertEquals(0, notifications.size());
		// The newest id is still 5, equal to lastNotId, so the second poll neither notifies nor
		// reports.
		assertEquals(1, server.notifyUpdates.size());
	}

	@Test
	public void pollingLeavesTheMainThreadFreeWhileTheServerIsSilent() throws Exception {
		server.stop();
		// Binds 8080 but never accepts, so a request connects and waits for an answer until the
		// socket closes three seconds later.
		ServerSocket silent = new ServerSocket(8080);
		Thread closeLater = new Thread(() -> {
			try {
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		closeLater.start();
		AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
		// Still alive means startCommand returned before the close, so the poll did not block the
		// main thread.
		assertTrue(closeLater.isAlive());
		closeLater.join();
		// After the close the request fails, and the service must still stop itself.
		awaitStop(service);
	}

	private static void awaitStop(AlarmService service) throws InterruptedException {
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	/** Waits up to five seconds for work on another thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}
}

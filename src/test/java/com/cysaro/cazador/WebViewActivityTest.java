/*
 * Drives WebViewActivity against AppServer by calling its WebViewClient and onKeyDown by hand,
 * since Robolectric's WebView loads no pages. It covers the offline alert and the hidden failed
 * page, and links that set loginStatus and userId, bind the push id or vibrate. It also covers
 * login of a stored user at start, notification click reports and the back key.
 */
package com.cysaro.cazador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewActivityTest extends AppTest {

	/**
	 * setup() runs create through resume, so the WebView and its client are in place.
	 */
	private WebViewActivity open(Intent intent) {
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView webView(WebViewActivity activity) {
		return activity.findViewById(R.id.webView1);
	}

	private static WebViewClient client(WebViewActivity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	@Test
	public void offlinePageAlertsAndFailedPageStaysHiddenUntilOnline() {
		WebViewActivity activity = open(new Intent());
		WebView view = webView(activity);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline; the old info is kept to go back
		// online.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		client(activity).onPageStarted(view, URL, null);
		// The alert's negative button closes the activity; idling runs the click's posted work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP. After an error the view stays GONE while offline
		// and shows once online again.
		client(activity).onReceivedError(view, -2, "offline", URL);
		client(activity).onPageFinished(view, URL);
		assertEquals(View.GONE, view.getVisibility());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		client(activity).onPageFinished(view, URL);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void linksSetLoginStateBindPushIdAndVibrate() {
		WebViewActivity activity = open(new Intent());
		client(activity).shouldOverrideUrlLoading(webView(activity), URL + "/logout");
		// loginStatus values seen here: 2 after logout, 1 once logged in, 0 after stop.
		assertEquals(2, settings.getInt("loginStatus", 0));

		settings.edit().putString("gcmId", "device-1").commit();
		// The server binds only a registered id to a known user, and returns the first name used
		// in the welcome toast.
		server.registrations.put("device-1", "phone");
		server.users.put(7, "Ana");
		client(activity).shouldOverrideUrlLoading(webView(activity), URL + "/account?signedUser=7");
		assertEquals(1, settings.getInt("loginStatus", 0));
		assertEquals(7, settings.getInt("userId", 0));
		assertEquals(7, (int) server.bindings.get("device-1"));
		assertEquals(activity.getString(R.string.welcomeMessage, "Ana"), ShadowToast.getTextOfLatestToast());

		client(activity).shouldOverrideUrlLoading(webView(activity), URL + "/checkoutStatus");
		// Vibrator pattern: wait 0 ms, buzz 100, pause 50, buzz 100.
		assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
	}

	@Test
	public void knownUserIsLoggedInAtStartUntilStop() {
		// A stored userId makes the activity post the final Android login while starting.
		settings.edit().putInt("userId", 7).commit();
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		assertTrue(PostRecordingWebView.postedUrl.startsWith(URL + "/_sysApps/AndroidAppServer.php?"));
		assertTrue(PostRecordingWebView.postedUrl.endsWith("&act=loginAndroidFinal"));
		assertTrue(PostRecordingWebView.postedData.startsWith("userId=7&device="));
		assertEquals(app.getString(R.string.loginSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, settings.getInt("loginStatus", 0));

		controller.pause().stop();
		// The default is 1, so a missing value cannot pass as the 0 that stop must write.
		assertEquals(0, settings.getInt("loginStatus", 1));
	}

	@Test
	public void openedFromNotificationReportsClickAndLoadsTarget() {
		// Stored so MainActivity skips registration and its thread.
		settings.edit().putString("gcmId", "device-1").commit();
		Intent fromNotification = new Intent().putExtra("targetNotifUrl", "deals").putExtra("notifyId", 5);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
		WebViewActivity activity = open(shadowOf(main).getNextStartedActivity());
		// Reported as type click, notification 5, userid 0, as no user is stored.
		assertEquals(List.of("click 5 0"), server.notifyUpdates);
		// The target link is loaded relative to the site address.
		assertEquals(URL + "/deals", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInHistoryElseAsksToClose() {
		WebViewActivity activity = open(new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history each back press goes back a page and no dialog opens.
		shadowOf(webView(activity)).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, shadowOf(webView(activity)).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(webView(activity)).setCanGoBack(false);
		// Without history the key only asks; the positive button then closes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}

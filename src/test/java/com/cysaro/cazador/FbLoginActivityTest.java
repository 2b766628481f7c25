/*
 * Follows a Facebook login from the WebView link through fbLoginActivity and back. The
 * LoginManager stub answers within setup(), so each login activity has finished when setup()
 * returns. It ends cancelled when no token is current, and with RESULT_OK and userId 7 for a token
 * whose Facebook id the server maps to user 7.
 */
package com.cysaro.cazador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class FbLoginActivityTest extends AppTest {

	@Test
	public void facebookLoginLogsTheSiteUserIn() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView view = web.findViewById(R.id.webView1);
		// Robolectric's WebView does not navigate, so the link is simulated by calling the client
		// directly.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, URL + "/androidFBLogin");
		ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(fbLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(URL, started.intent.getStringExtra("projectUrl"));

		AccessToken.setCurrentAccessToken(null);
		fbLoginActivity cancelled = Robolectric.buildActivity(fbLoginActivity.class, started.intent).setup().get();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		server.users.put(7, "Ana");
		// Without this mapping the server would create a new user, id 8 here.
		server.facebookUsers.put("fb-7", 7);
		AccessToken.setCurrentAccessToken(new AccessToken("token", "fb-7"));
		fbLoginActivity login = Robolectric.buildActivity(fbLoginActivity.class, started.intent).setup().get();
		// The token is static; clearing it keeps it from answering a later login.
		AccessToken.setCurrentAccessToken(null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(7, shadowOf(login).getResultIntent().getIntExtra("userId", 0));

		shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertTrue(PostRecordingWebView.postedUrl.endsWith("&act=loginAndroidFinal"));
		assertTrue(PostRecordingWebView.postedData.startsWith("userId=7&"));
		assertEquals(7, settings.getInt("userId", 0));
	}
}

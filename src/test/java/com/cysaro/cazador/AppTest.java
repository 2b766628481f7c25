/*
 * Gives each subclass the application, its "setting" preferences and a new AppServer for every
 * test. The server is stopped afterwards so port 8080 is free for the next test. The Config shadow
 * swaps in PostRecordingWebView so tests can read what WebView.postUrl sent.
 */
package com.cysaro.cazador;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.cysaro.stubs.AppServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Runs each test with the app-server stand-in on localhost:8080. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PostRecordingWebView.class)
public abstract class AppTest {
	/**
	 * Tests expect the app to load exactly this address, so it must match the port AppServer
	 * binds.
	 */
	static final String URL = "http://localhost:8080";
	AppServer server;
	Application app;
	SharedPreferences settings;

	@Before
	public void startServer() throws IOException {
		server = new AppServer();
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The field is static, so without this reset it would carry a post over from an earlier
		// test.
		PostRecordingWebView.postedUrl = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** ShadowWebView does not record postUrl. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		static String postedUrl;
		static String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = new String(postData);
		}
	}
}

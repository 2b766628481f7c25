/* Stand-in for the Facebook Android SDK's LoginManager (Facebook sign-in is not rebuilt here):
   a login is answered at once, with AccessToken.getCurrentAccessToken() when a test has set one, else as cancelled. */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken account = AccessToken.getCurrentAccessToken();
		if (account == null) {
			callback.onCancel();
		} else {
			callback.onSuccess(new LoginResult(account));
		}
	}
}

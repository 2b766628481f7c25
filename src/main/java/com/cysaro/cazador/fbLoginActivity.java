/*
 * Needs a "projectUrl" extra and registers its callback before the login starts. On success the
 * Facebook user id and token are sent to the site, and the userId in the answer's "result" object
 * is returned. Cancel, error, a null answer or bad JSON finish without setting a result, so the
 * caller gets the default RESULT_CANCELED.
 */
package com.cysaro.cazador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysaro.utils.ServerUpdates;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs in with Facebook and ends with RESULT_OK and the site's userId. */
public class fbLoginActivity extends Activity {

	CallbackManager callbackManager;
	String projectUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectUrl = getIntent().getStringExtra("projectUrl");

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AccessToken token = loginResult.getAccessToken();
				String userInfo = new ServerUpdates(projectUrl).loginFacebook(token.getUserId(), token.getToken());
				if (userInfo != null) {
					try {
						// An answer such as {"action":1,"result":{"userId":7}} gives userId 7.
						JSONObject resultObject = new JSONObject(userInfo).getJSONObject("result");
						setResult(RESULT_OK, new Intent().putExtra("userId", resultObject.getInt("userId")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached on every success path, including a failed parse.
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onError(FacebookException error) {
				error.printStackTrace();
				finish();
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login screen's result so the SDK can call the callback registered above.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}

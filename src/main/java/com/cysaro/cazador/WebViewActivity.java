/*
 * Hosts the project's web site in a WebView and ties its navigation to the stored login state.
 * onCreate reads the "setting" preferences and the launching intent's extras, then installs a
 * WebViewClient. It then either POSTs a login to the app server endpoint or GETs the base URL plus
 * an optional notification path. The client matches each link by substring: a Facebook-login link
 * starts fbLoginActivity (finished in onActivityResult), and "logout" marks the status as 2.
 * Signed-in or registered links store the user id and bind the push id on the server, and checkout
 * links vibrate. onStop and onDestroy reset loginStatus to 0, so the next onCreate posts the login
 * again whenever a userId is stored.
 */
package com.cysaro.cazador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysaro.utils.MyUtils;
import com.cysaro.utils.ServerUpdates;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity{
	
	
	private WebView webView;
	/**
	 * Holds the keys userId, loginStatus (0 reset, 1 logged in, 2 logged out), gcmId and
	 * isBindGCMid2UserOnServerSuccess; the single editor is committed after each group of puts.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Base URL from resources, used as the prefix for every load and POST and passed to
	 * fbLoginActivity and each ServerUpdates instance.
	 */
	String projectUrl;
	ProgressBar progressBar;
	RelativeLayout progressbarLayout;
	/**
	 * Set to 1 to make onCreate POST the login instead of loading the page, and cleared again
	 * right after that POST.
	 */
	int loginPrepend=0;
	public String currentUrl;
	
	@Override
    protected void onNewIntent(Intent intent) {
		// Only logs; the new intent's extras are not read, since onCreate is the only place that
		// reads intent extras.
		Log.d("YourActivity", "onNewIntent is called!");
        super.onNewIntent(intent);
    }
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.e("Oncreate", "Oncreate");
        
        setContentView(R.layout.web_view);
        
        settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Resources res = getResources();
	    projectUrl = res.getString(R.string.webviewUrl);
		
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		
		// Blinks the progress bar: with REVERSE mode and 20 repeats it plays 21 half-second
		// cycles, about 10.5 s, unless onPageFinished clears it first.
		final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f); //to change visibility from visible to invisible
		anim.setDuration(500); //half a second for each animation cycle
		anim.setRepeatCount(20); //repeating animation 20 times
		anim.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended. 
		
		
		progressbarLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
		final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(650);
		// setFillAfter keeps the final alpha after the animation ends, so the layout stays
		// transparent (or opaque for fade-in) rather than snapping back.
		fadeOutAnimation.setFillAfter(true);
		progressbarLayout.startAnimation(fadeOutAnimation);
		final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(650);
		fadeInAnimation.setFillAfter(true);
		progressbarLayout.startAnimation(fadeOutAnimation);
		
		
		// Read before the extras are handled; userId may be replaced by an intent extra further
		// down.
		int userId = settings.getInt("userId", 0);
		int loginStatus = settings.getInt("loginStatus", 0);
		String gcmId = settings.getString("gcmId", "");
		
		WebViewClient yourWebClient = new WebViewClient() {
			
			@Override
	         public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				progressBar.setVisibility(View.VISIBLE);
				
				

				// The overlay fades in only if a previous onPageFinished hid it, so back-to-back
				// page starts during redirects do not restart the fade.
				if(progressbarLayout.getVisibility()==View.GONE){
				    progressbarLayout.setAnimation(fadeInAnimation);
				    progressbarLayout.startAnimation(fadeInAnimation);  
				    progressbarLayout.setVisibility(View.VISIBLE);
				}
				
				
				progressBar.startAnimation(anim);  
				
				// Connectivity is checked on every page start; the dialog cannot be cancelled, so
				// the user must either reload or close the activity.
				if(!isNetworkAvailable()){
	            	
	            	new AlertDialog.Builder(WebViewActivity.this)
			         .setTitle("Cazador")
			         .setMessage(R.string.internetConnectionError)
			         .setIcon(R.drawable.ic_launcher)
			         .setCancelable(false)
			         .setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
				
				
			        	 @Override
			         public void onClick(DialogInterface dialog, int whichButton) {
			        	 	
			        		webView.reload();
				             
			         }
				
			   }).setNegativeButton(R.string.close,new DialogInterface.OnClickListener() {

		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 finish();
		         }
		    }).show(); 
	            	
	            	
	            }
				
	         }
			
			
			@SuppressWarnings("deprecation")
			@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Hides the view so the failed page is not shown; onPageFinished makes it visible
				// again only once a network is available.
				view.setVisibility(View.GONE);
            }
            
			
			 @SuppressWarnings("deprecation")
			@Override
	            public boolean shouldOverrideUrlLoading (WebView view, String url) {
		    	    // Branches are tested in order and the first match wins, so a URL containing
		    	    // both "logout" and "signedUser" is handled only as a logout.
		    	    if (url.contains("androidFBLogin")) {
		    	    	Toast.makeText(WebViewActivity.this, R.string.pleaseWait, Toast.LENGTH_LONG ).show();
		    	        
		    	    	Intent intent = new Intent(WebViewActivity.this, fbLoginActivity.class);
		    	    	intent.putExtra("projectUrl", projectUrl);
		    	    	// Request code 1 is the one onActivityResult checks for.
		    	    	startActivityForResult(intent, 1);
		    	    	
		    	    }else if (url.contains("logout")){
		    	    	editor.putInt("loginStatus", 2);
		    	        editor.commit();
		    	 		
		    	 		loginPrepend = 1;
		    	 		currentUrl = url;
		    	 		
		    	    }else if (url.contains("signedUser") || url.contains("registeredUser")) {
		    	    	
		    	    	List<NameValuePair> params = null;
						try {
							// If the URL cannot be parsed, params stays null and the loop is
							// skipped, but the navigation below still proceeds.
							params = URLEncodedUtils.parse(new URI(url), "UTF-8");
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						if (params != null) {
		    	    	for (NameValuePair param : params) {
		    	    		if (param.getName().equals("signedUser") || param.getName().equals("registeredUser")){
			    	    		editor.putInt("loginStatus", 1);
			    	    	 	// A non-numeric parameter value makes Integer.parseInt throw
			    	    	 	// NumberFormatException, which this block does not catch.
			    	    	 	editor.putInt("userId", Integer.parseInt(param.getValue()));
			    	    	 	editor.commit();
			    	    	 	
			    	    	 	String gcmId = settings.getString("gcmId", "");
								if (gcmId != ""){
									ServerUpdates serverUpdates = new ServerUpdates(projectUrl);
									// The returned string is parsed as JSON; action 1 sets the
									// bind flag and fills the welcome format with
									// result.firstname.
									String userInfo = serverUpdates.updateRegisteredGCMid(gcmId, Integer.parseInt(param.getValue()));
									
									try {
										JSONObject jsonObject = new JSONObject(userInfo);
										// A missing "action" or "result" key throws JSONException,
										// caught below, so neither the flag nor the welcome toast
										// is set.
										int action = jsonObject.getInt("action");
										
										if (action == 1){
											editor.putInt("isBindGCMid2UserOnServerSuccess", 1);
											editor.commit();
				        					
				        					JSONObject resultObject = jsonObject.getJSONObject("result");
				        					String welcomeMsgFormat=getResources().getString(R.string.welcomeMessage);
				        					String welcomeMsg = String.format(welcomeMsgFormat,
				        				            resultObject.getString("firstname"));
				        					
				        					Toast.makeText(WebViewActivity.this, welcomeMsg, Toast.LENGTH_LONG ).show();
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
			    	    	 	
		    	    		}
						}
						}
		    	    	
		    	    }else if (url.contains("checkoutStatus")){
		    	    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		                // Waits 0 ms, vibrates 100 ms, pauses 50 ms and vibrates 100 ms; -1 plays
		                // it once.
		                long[] pattern = {0, 100, 50, 100};
		                v.vibrate(pattern, -1);
		    	    	
		    	    }
		        	
		        	// Every branch, including the Facebook one, falls through here, so each link
		        	// loads in this same WebView and returning true stops the system from handling
		        	// it.
		        	currentUrl = url;
		            view.loadUrl(url);
		            
		            return true;
		    	}
			 
			@Override
	         public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
	            
	            progressBar.setVisibility(View.GONE);  
	            progressBar.clearAnimation();
	            
	            progressbarLayout.startAnimation(fadeOutAnimation);
	            // Hiding the layout is what lets the next onPageStarted fade it back in.
	            progressbarLayout.setVisibility(View.GONE);
	            
	           
	            if(view.getVisibility()==View.GONE && isNetworkAvailable()){
	            	view.setVisibility(View.VISIBLE);
	            }
	            
	         }	
		};

		webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// The suffix lets the server tell requests from this app apart from ordinary browser
		// traffic.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() +  " " + getString(R.string.user_agent_suffix));
		
		webView.setWebViewClient(yourWebClient);
	
		String targetNotifUrl="";
		int notifId = 0;
		if (extras != null) {
			if (intent.hasExtra("targetNotifUrl")){
				// For example, an extra "offers/12" yields "/offers/12", which is appended to
				// projectUrl for the first load.
				targetNotifUrl="/"+extras.getString("targetNotifUrl");
				notifId = extras.getInt("notifyId");
				
				ServerUpdates serverUpdates = new ServerUpdates(projectUrl);
				// Uses the userId stored before any userId extra is applied below.
				serverUpdates.updateServerNotifyClicked(extras.getInt("notifyId"), settings.getInt("userId", 0), new MyUtils().getDeviceName());
				
			}
		}
		
		if (extras != null) {
			// A userId passed in the intent overrides the stored one and is persisted.
			if (extras.containsKey("userId")){
				userId = extras.getInt("userId");
				editor.putInt("userId", userId);
				editor.commit();
			}
		}
		
		// Because onStop and onDestroy reset loginStatus to 0, any relaunch with a stored userId
		// above 0 takes the login POST path.
		if (loginStatus==0 && userId>0){
			loginPrepend = 1;
		}
 		
		String firstLoadUrl = projectUrl+targetNotifUrl;
		if (loginPrepend==1){
 			MyUtils utils = new MyUtils();
 			// For example, userId 42 with notification 7 gives
 			// "userId=42&device=<name>&notifId=7". On this path the notification id goes in the
 			// POST, and targetNotifUrl is not loaded.
 			String postData = "userId="+userId+"&device="+utils.getDeviceName();
 			
 			if (notifId!=0){
 				postData += "&notifId="+notifId; 
 			}
 			if (gcmId!=""){
 				postData += "&gcmId="+gcmId;
 			}
 			
 			webView.postUrl(projectUrl+"/_sysApps/AndroidAppServer.php?user=API_USER_PLACEHOLDER&pass=API_PASS_PLACEHOLDER&act=loginAndroidFinal", EncodingUtils.getBytes(postData, "BASE64"));
 			
 			// The status is set to 1 as soon as the POST is issued, without waiting for the
 			// server's response.
 			editor.putInt("loginStatus", 1);
	 		editor.commit();
	 		loginPrepend = 0;
	 		
            Toast.makeText(this, R.string.loginSuccess, Toast.LENGTH_LONG ).show();
            
 		}else{
 			webView.loadUrl(firstLoadUrl);
 		}
		
	}
	
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Counts a network that is still connecting as available.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		Log.e("onActivityResult", "onActivityResult");
	    // request 1 is the Facebook login activity
	    if (requestCode==1) {
	        if (resultCode==RESULT_OK) {
	        	
	 			MyUtils utils = new MyUtils();
	 			// Removes the login marker so the server can return the user to the page they
	 			// started from. For example, ".../shop/androidFBLogin" becomes ".../shop/", which
	 			// is URI-encoded as returnUrl.
	 			String currentUrl = webView.getUrl().replace("androidFBLogin", "");
	 			
	 			String gcmId = settings.getString("gcmId", "");
	 			String postData = "userId="+data.getIntExtra("userId", 0)+"&device="+utils.getDeviceName()+"&returnUrl="+Uri.encode(currentUrl);
	 			if (gcmId!=""){
	 				postData += "&gcmId="+gcmId; 
	 			}
	 			
	 			webView.postUrl(projectUrl+"/_sysApps/AndroidAppServer.php?user=API_USER_PLACEHOLDER&pass=API_PASS_PLACEHOLDER&act=loginAndroidFinal", EncodingUtils.getBytes(postData, "BASE64"));

	 			
	 			// Stores the id returned by fbLoginActivity; loginStatus is left unchanged here.
	 			editor.putInt("userId", data.getIntExtra("userId", 0));
		 		editor.commit();
	            
	         }
	 		

	    }

	}

	
	
	@SuppressLint({ "NewApi", "NewApi" })
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
		
		
            // Back steps through the WebView history first; only on the first page does it ask
            // before closing. Returning true consumes the key in both cases.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            {    
            	if(webView.canGoBack()){
            		webView.goBack();
            	}else{
	            	
	            
                    // back at the first page asks to close the app
                    	
                    	new AlertDialog.Builder(this)
	           	         .setTitle("Cazador")
	           	         .setMessage(R.string.closeAppMsg)
	           	         .setIcon(R.drawable.ic_launcher)
	           	         .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
           	      		
           	      		
           	        	 	@Override
	           	              public void onClick(DialogInterface dialog, int whichButton) {
	           	        	 	
	           	        		finish();
           	             
	           	              }
           	      		
           	      	}).setNegativeButton(R.string.cancel,
           	      			null).show();
                    }
                    	
                    
                    return true;
            }
            
            return super.onKeyDown(keyCode, event);  
    }  
	 
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		editor.putInt("loginStatus", 0);
 		editor.commit();
 		
 		
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		// Resetting to 0 whenever the activity leaves the screen is what triggers the login POST
		// on the next onCreate.
		editor.putInt("loginStatus", 0);
 		editor.commit();
 		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
 		
	}	
	
}

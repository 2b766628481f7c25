/*
 * Polls the web server for the newest notification each time the service is started, then stops
 * itself. The work runs on a new thread because the request is awaited. getNotifications acts only
 * when the response has action 1 and its first entry's id is greater than the lastNotId saved in
 * the "setting" preferences. In that case it shows the entry, saves the id and reports the send
 * through ServerUpdates. The saved id keeps one server entry from being shown on later starts.
 */
package com.cysaro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.cysaro.cazador.MainActivity;
import com.cysaro.cazador.R;
import com.cysaro.utils.MyUtils;
import com.cysaro.utils.RequestTask;
import com.cysaro.utils.ServerUpdates;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmService extends Service {
 private NotificationManager mManager;

 @Override
 public IBinder onBind(Intent arg0)
 {
  return null;
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
 }

 @Override
 public void onStart(Intent intent, final int startId)
 {
  // the request waits on the server: off the main thread, and the service stops when it is done
  new Thread(new Runnable() {
   public void run() {
    if(isNetworkAvailable()){
	  getNotifications();
    }
    // stopSelf(startId) stops the service only if no newer start request has arrived since this
    // one.
    stopSelf(startId);
   }
  }).start();
 }
 private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A null value means no default network; a connection still being set up counts as
	    // available.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	  }
 public boolean getNotifications(){
	 boolean notifResult= false;
	 String projectUrl= getResources().getString(R.string.webviewUrl);
	 SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
	 SharedPreferences.Editor editor = settings.edit();
	    try {
			String responseTask = new RequestTask().execute(projectUrl+"/appServer/getNotif").get();
			  
			  // A null response leaves the result false and nothing is stored.
			  if(responseTask==null){
				  notifResult=false;
			  }else{
				  JSONObject mainObject = new JSONObject(responseTask);
				  if(mainObject.getInt("action") == 1){
					  Log.e("Last not",""+mainObject.getInt("action"));
					  // The entries are read as an object keyed by the string "0". A missing key
					  // throws JSONException, which is caught below and returns false.
					  JSONObject oneObject = mainObject.getJSONObject("data").getJSONObject("0");
					  // Example: with lastNotId 41 stored and a server id of 42, the entry is
					  // shown and 42 is saved; a later poll returning 42 again is skipped. The
					  // default 0 lets any positive id through on the first run.
					  if(oneObject.getInt("id") > settings.getInt("lastNotId", 0)){
						 notifResult= showNotification(oneObject.getString("short_title"), oneObject.getString("title"),oneObject.getString("message"),oneObject.getString("target_link"),oneObject.getInt("id"));
						 editor.putInt("lastNotId", oneObject.getInt("id"));
						 // commit writes synchronously, so the id is persisted before the server
						 // report is sent.
						 editor.commit();
						 // userId falls back to 0 when none has been stored.
						 new ServerUpdates(projectUrl).updateServerNotifySended(oneObject.getInt("id"), settings.getInt("userId", 0), new MyUtils().getDeviceName());
					  }
					  
				  }
			  }
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
			Log.e("message",""+e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return notifResult;
 }
 
 public boolean showNotification(String ticker, String title, String msg, String targetNotifUrl, int notifyId){
     Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
     notificationIntent.putExtra("targetNotifUrl", targetNotifUrl);
     notificationIntent.putExtra("notifyId", notifyId);
     notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
     PendingIntent pending = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
     NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
     // Passing 0 as the when argument gives the notification a timestamp of 0.
     Notification ntf = new Notification(R.drawable.ic_launcher, ticker, 0);
     ntf.setLatestEventInfo(this, title, msg, pending);
     // FLAG_AUTO_CANCEL removes the notification when the user taps it.
     ntf.flags |= Notification.FLAG_AUTO_CANCEL;
     // Uses id 1, the same id as GcmMessageHandler, so a polled notification and a pushed one
     // replace each other.
     notManager.notify(1, ntf);
     return true;
 }

 @Override
 public void onDestroy()
 {
  super.onDestroy();

 }
}

/*
 * Turns an incoming push-message intent into a status-bar notification that opens MainActivity.
 * onHandleIntent runs on the service's worker thread and copies the string extras into instance
 * fields. It parses the three numeric extras and passes everything to showNotification. If parsing
 * fails, no notification is built, and completeWakefulIntent is still called afterwards. showToast
 * reads the title field last stored by onHandleIntent and posts the toast through the handler
 * created in onCreate.
 */
package com.cysaro.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.cysaro.cazador.MainActivity;
import com.cysaro.cazador.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmMessageHandler extends IntentService {

    private Handler handler;
    String title;
    String targetUrl;
    String message;
    int notifId;
    int lightStatus;
    int soundStatus;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so showToast can post UI work there
        // from the worker thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        gcm.getMessageType(intent);

        try {
             title = extras.getString("title");
             message = extras.getString("message");
             targetUrl = extras.getString("targetUrl");
             // parseInt throws NumberFormatException for a missing (null) or non-numeric extra,
             // which skips showNotification and the log line.
             notifId = Integer.parseInt(extras.getString("notifId"));
             lightStatus = Integer.parseInt(extras.getString("lightStatus")); 
             soundStatus = Integer.parseInt(extras.getString("soundStatus"));
            
             // The title is passed twice, once as the ticker and once as the content title.
             showNotification(title, title, message, targetUrl, notifId,lightStatus,soundStatus);
             Log.i("GCM", "Received : ("+extras.getString("soundStatus"));
        } catch (NumberFormatException e) {
            // not a notification message: nothing to show
            e.printStackTrace();
        }

        // Release the wake lock held for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public boolean showNotification(String ticker, String title, String msg, String targetNotifUrl, int notifyId, int lightStatus,int soundStatus){
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("targetNotifUrl", targetNotifUrl);
        notificationIntent.putExtra("notifyId", notifyId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this call's URL and id.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setContentText(msg)
        .setDefaults(0)
        .setContentIntent(pending)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
// setDefaults replaces the earlier value rather than adding to it. With light 1 and sound 0 only
// the lights are enabled. With sound 1, DEFAULT_ALL overwrites the earlier value whatever
// lightStatus is.
if(lightStatus == 1){
    builder.setDefaults(Notification.DEFAULT_LIGHTS);
}
if(soundStatus == 1){
    builder.setDefaults(Notification.DEFAULT_ALL);
}

Notification ntf = builder.build();

// notify uses the fixed id 1, so each message replaces the previous notification; notifyId travels
// only in the intent extras.
NotificationManager notificationManager =(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

// Will display the notification in the notification bar
notificationManager.notify(1, ntf);
        return true;
    }
    
    /**
     * Toasts must be shown from a looper thread, hence the post. The runnable shows whatever title
     * holds when it runs.
     */
    public void showToast(){
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),title, Toast.LENGTH_LONG).show();
            }
        });
        
    }
}

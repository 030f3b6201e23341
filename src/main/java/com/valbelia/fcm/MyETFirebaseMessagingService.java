/*
 * Turns Firebase Cloud Messaging pushes into system notifications and stores refreshed
 * registration tokens. onMessageReceived wraps the data payload in a JSONObject, reads its
 * "message" entry and passes it to sendNotification. sendNotification builds a notification that
 * opens FullscreenActivity when tapped. onNewToken writes each new token to the default shared
 * preferences under a key taken from string resources.
 */
package com.valbelia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briterex.myet8.FullscreenActivity;
import com.briterex.myjt.R;

import org.json.JSONObject;

public class MyETFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyETFirebaseMsgService";


    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        JSONObject data = new JSONObject(remoteMessage.getData());
        Log.d(TAG, "Data = " + data);

        String message = null;
        try {
            // getString throws when the key is missing, so message stays null and sendNotification
            // is still called with null.
            message = data.getString("message");
            Log.d(TAG, "message = " + message);
        }
        catch ( Exception e ) {
            Log.d(TAG,"Exception!");
        }


        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated. See sendNotification method below.
        Log.d(TAG, "sending notification, msg= "+message);
        sendNotification(message );
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG,"Refreshed token: "+token);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString( getString(R.string.sharedpref_fcm_token), token);
        // commit writes synchronously, so the token is saved before this method returns.
        editor.commit();
    }

    private void sendNotification(String message) {

        Context context = getApplicationContext();

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        String title = getResources().getString(R.string.gcm_notify_title);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_gcm_large);

        // Scales the large icon to the platform's large-icon width and height; the false argument
        // turns off filtering during scaling.
        Bitmap resizedbitmap=Bitmap.createScaledBitmap(bm,
                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                false);

        String channelId = getString(R.string.default_notification_channel_id);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_gcm2)
                .setLargeIcon(resizedbitmap)
                .setWhen(when)
                .build();
        Intent intent = new Intent(context, FullscreenActivity.class);
        // Together these flags reuse a FullscreenActivity already on top instead of stacking a new
        // one, and clear any activities above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notification.contentIntent = pIntent;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        mNotificationManager.notify(0, notification);

    }

}

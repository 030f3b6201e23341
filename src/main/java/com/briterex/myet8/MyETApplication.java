package com.briterex.myet8;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import io.branch.referral.Branch;

/**
 * The app's Application: starts the Branch SDK, creates the push notification channel, and keeps
 * the activity in the foreground for the billing flow.
 */
public class MyETApplication extends Application {
    /**
     * This holds a strong reference. It must be set to null when the activity goes away, or the
     * activity stays in memory.
     */
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MyETApplication", "onCreate");

        // The Branch SDK is set up here, before any activity starts.
        Branch.getAutoInstance(this);

        createNotificationChannel();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    // Channels exist from Android 8; the push service posts on this channel.
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.gcm_notify_title);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel with an id that already exists does not make a second one, so
            // calling this on every start is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }
}

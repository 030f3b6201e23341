/*
 * Sets up the Firebase messaging service and checks that it has created its notification channel,
 * that data messages become notifications on that channel, and that a new token is saved in the
 * default shared preferences.
 */
package com.valbelia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import com.briterex.myjt.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messagePostsNotificationAndNewTokenIsStored() {
        MyETFirebaseMessagingService service = Robolectric.setupService(MyETFirebaseMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        String channel = service.getString(R.string.default_notification_channel_id);
        // The channel exists right after setup, before any message arrives.
        assertNotNull(manager.getNotificationChannel(channel));

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("message", "Lesson 3 is ready").build());
        // The notification is posted under id 0, with the fixed title and the message value as
        // text.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(channel, notification.getChannelId());
        assertEquals(service.getString(R.string.gcm_notify_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lesson 3 is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A message with no "message" entry still posts, under the same id 0, the title with no
        // text.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("other", "1").build());
        notification = shadowOf(manager).getNotification(0);
        assertEquals(service.getString(R.string.gcm_notify_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        service.onNewToken("token-42");
        // The token is kept under the key named by the sharedpref_fcm_token string.
        assertEquals("token-42", PreferenceManager.getDefaultSharedPreferences(service)
                .getString(service.getString(R.string.sharedpref_fcm_token), null));
    }
}

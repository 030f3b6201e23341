/*
 * Robolectric test of FullscreenActivity's key handling. Back and media keys turn into javascript:
 * calls on the page, and the stop key pauses a take that the command handler is playing back.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Job 17: back and media keys in FullscreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    static void press(FullscreenActivity a, int key) {
        a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void keysReachThePageAndStopPausesPlayback() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.start();
        WebView web = host.web();
        List<String> calls = new ArrayList<>();
        // Records the page's calls (the page client is not part of this path).
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (url.endsWith("Cmd()") || url.endsWith("Back()")) {
                    calls.add(url.substring("javascript:".length()));
                }
            }
        });
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // PLAY_PAUSE alternates between pause and continue, so two presses give one of each. PAUSE
        // and PLAY map directly to the two commands.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            press(activity, key);
        }
        Host.idle(100);
        assertEquals(Arrays.asList("App_Back()", "Page_PauseCmd()", "Page_ContinueCmd()",
                "Page_PauseCmd()", "Page_ContinueCmd()"), calls);

        // A 0.5 s take played back: media stop pauses it, so it is still playing 1.5 s later.
        MyETCommandHandler handler = MyETCommandHandler.getInstance();
        // Grants the record-audio permission through the result callback. The take recorded
        // between GETSTATUS and STOPREC is then about 500 ms long.
        activity.onRequestPermissionsResult(2003, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        handler.HandleCommand("<FlashGame Action='GETSTATUS' />", 0);
        Thread.sleep(500);
        handler.HandleCommand("<FlashGame Action='STOPREC' />", 0);
        CountDownLatch playing = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playing.countDown());
        // PLAY_STUDENT_WAVE only returns when playback ends, so it runs on its own thread. The
        // audio-data listener signals when samples first reach the AudioTrack.
        FutureTask<String> play = new FutureTask<>(() ->
                handler.HandleCommand("<FlashGame Action='PLAY_STUDENT_WAVE' WordIdx='-1' />", 0).responseStr);
        new Thread(play).start();
        assertTrue(playing.await(5, TimeUnit.SECONDS));
        press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
        // 1.5 s is three times the take's length, so playback that had not been paused would have
        // returned by now.
        Thread.sleep(1500);
        assertFalse("played through", play.isDone());
        // STOPPLAY ends the paused playback, letting the blocked call return its OK reply.
        handler.HandleCommand("<FlashGame Action='STOPPLAY' />", 0);
        assertTrue(play.get(2, TimeUnit.SECONDS).contains("PLAY_STUDENT_WAVE_OK"));
    }
}

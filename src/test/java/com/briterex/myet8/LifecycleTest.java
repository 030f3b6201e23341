/*
 * Checks that a recording command needs the record-audio permission, and that the activity's
 * lifecycle holds, resumes and finally shuts command handling. The test sends FlashGame commands
 * over HTTP to the activity's command server, answers the permission request through
 * onRequestPermissionsResult, and then steps the controller through stop, restart and destroy. The
 * server URL is built only after host.start, so send works only once the command port is known.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: the record-audio permission and the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The single permission the activity is expected to request; the same array is passed back
     * when answering, and assertArrayEquals compares it element by element.
     */
    static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    Host host;
    String server;

    @After
    public void tearDown() {
        // Runs after the test even when an assertion fails, so the host and its servers are shut
        // down; host must have been assigned by then.
        host.stop();
    }

    /**
     * Wraps the action in a one-attribute FlashGame element, single-quoted, and posts it to the
     * URL set in the test.
     */
    String send(String command) throws Exception {
        return Host.http(server, "<FlashGame Action='" + command + "' />");
    }

    @Test
    public void permissionAndLifecycleDriveCommandHandler() throws Exception {
        // A fresh handler singleton, so no recording or status left by an earlier test changes the
        // Status values asserted below.
        MyETCommandHandler.resetAndGetInstance();
        host = new Host();
        FullscreenActivity activity = host.start();
        server = "http://127.0.0.1:" + host.commandPort() + "/";

        send("STARTREC");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2003, asked.requestCode);
        assertArrayEquals(MIC, asked.requestedPermissions);
        // Only the second GETSTATUS reply is checked; while the permission answer is still
        // pending, the status stays '0'.
        send("GETSTATUS");
        assertTrue(send("GETSTATUS").contains("Status='0'"));

        // A denial must show a dialog whose text is the record-audio rationale string; idle lets
        // the posted UI work run first.
        activity.onRequestPermissionsResult(2003, MIC, new int[] {PackageManager.PERMISSION_DENIED});
        Host.idle(10);
        assertEquals(activity.getString(R.string.permission_request_description_record_audio),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Granting afterwards lets the recording that was asked for start, so the status turns to
        // '1'.
        activity.onRequestPermissionsResult(2003, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
        send("GETSTATUS");
        assertTrue(send("GETSTATUS").contains("Status='1'"));

        host.controller.pause().stop();
        // IS_ALIVE goes out from another thread because, while the activity is stopped, the
        // request must hang rather than fail: after 1.5 s it is still not done, and after restart
        // and resume it must finish within 5 s.
        FutureTask<String> alive = new FutureTask<>(() -> send("IS_ALIVE"));
        new Thread(alive).start();
        Thread.sleep(1500);
        assertFalse("answered while stopped", alive.isDone());
        host.controller.restart().resume();
        assertTrue(alive.get(5, TimeUnit.SECONDS).contains("APReturn='IS_ALIVE'"));

        // After destroy the server socket must be closed, so the HTTP call throws IOException, and
        // the handler itself answers with an empty strCmdResult.
        host.controller.pause().stop().destroy();
        host.controller = null;
        try {
            send("IS_ALIVE");
            fail("command server still open");
        } catch (IOException expected) {
        }
        assertEquals("", MyETCommandHandler.getInstance().HandleCommand("<FlashGame Action='IS_ALIVE' />", 0).strCmdResult);
    }
}

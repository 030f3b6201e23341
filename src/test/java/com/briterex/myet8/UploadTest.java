/*
 * Writes two recordings into the recorder cache, asks the page's JavaScript bridge to upload them
 * to the local test server, and checks both the callback string the page receives and the bytes
 * the server stored.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valbelia.audio.MyETRecorderCache;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void uploadContestWavPostsTakesAndCallsBackFailedIndices() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.launch(null);
        MyETRecorderCache cache = new MyETRecorderCache(activity);
        byte[] header = "RIFF-header-".getBytes("ISO-8859-1");
        // Includes 0x80, 0xff and a CR LF pair, bytes that must survive the upload unchanged for
        // the stored file to match.
        byte[] data = new byte[] {0, 1, (byte) 0x80, (byte) 0xff, '\r', '\n'};
        cache.saveFileFromWavHeaderAndData(header, data, "0.wav");
        // An empty recording, which the server reports as failed, so index 1 is the failure
        // expected below.
        cache.saveFileFromWavHeaderAndData(new byte[0], new byte[0], "1.wav");
        MyETJavascriptListener js = (MyETJavascriptListener) shadowOf(host.web()).getJavascriptInterface("AndroidInterface");

        // accId is the prefix of each part name, so index 0 is stored as uploads/acc_0.wav.
        js.uploadContestWav(URLEncoder.encode("{\"accId\":\"acc_\",\"wavIdx\":\"0,1\",\"srvUrl\":\""
                + host.server.baseUrl() + "/upload\",\"fn\":\"cb\"}", "UTF-8"));
        Host.idle(100);
        // The callback gets the failed indices as a string, here "1".
        assertEquals("cb(\"1\")", shadowOf(host.web()).getLastEvaluatedJavascript());
        byte[] stored = Files.readAllBytes(new File(host.serverDir, "uploads/acc_0.wav").toPath());
        assertArrayEquals(cache.getHexBytesOfFileOfIndexStr("0"), stored);

        js.uploadContestWav(URLEncoder.encode("{\"accId\":\"acc_\",\"wavIdx\":\"0\",\"srvUrl\":\""
                + host.server.baseUrl() + "/upload\",\"fn\":\"cb\"}", "UTF-8"));
        Host.idle(100);
        // With only index 0 sent, nothing fails and the callback gets an empty string.
        assertEquals("cb(\"\")", shadowOf(host.web()).getLastEvaluatedJavascript());
    }
}

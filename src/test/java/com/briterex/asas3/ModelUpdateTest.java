/*
 * Robolectric tests of model updating against a local AppServer. Each test writes version 1 of
 * ETFC.mdl into the app's files directory and serves a version 2 file from the server's models
 * directory. The first test checks that starting the app swaps in the newer model, and that a
 * later UpdateModel reports only ALL_FILES_ARE_UPDATED. The second feeds GetModelResponse
 * hand-built server answers. It checks that a bad checksum and a wrong size are each rejected, the
 * installed file is kept and no .temp file is left.
 */
package com.briterex.asas3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.briterex.asas3.ModelManager.ModelManagerResultCode;
import com.briterex.myet8.FullscreenActivity;
import com.briterex.myet8.Host;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelUpdateTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** A model file: its version as the first 4 bytes (little-endian), then its data. */
    static byte[] model(int version, String data) {
        // For example, model(1, "old") is 7 bytes: 01 00 00 00, then the three bytes of "old".
        byte[] bytes = data.getBytes();
        return ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(version).put(bytes).array();
    }

    File installed() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ETFC.mdl");
        Files.write(file.toPath(), model(1, "old"));
        return file;
    }

    byte[] offerNewer() throws Exception {
        // The models directory has to be made first, because the server directory starts empty.
        new File(host.serverDir, "models").mkdirs();
        byte[] newer = model(2, "newer model");
        Files.write(new File(host.serverDir, "models/ETFC.mdl").toPath(), newer);
        return newer;
    }

    @Test
    public void startSwapsInNewerModelThenAllFilesAreUpdated() throws Exception {
        File file = installed();
        host = new Host();
        byte[] newer = offerNewer();
        FullscreenActivity activity = host.start();
        // host.start() has already waited for the page load, so the swap must be finished by then.
        assertArrayEquals(newer, Files.readAllBytes(file.toPath()));

        List<ModelManagerResultCode> codes = new CopyOnWriteArrayList<>();
        ModelManager.GetInstance().UpdateModel(activity, codes::add);
        // Waits up to 200 rounds of 50 ms for the first result. It then idles a further 200 ms, so
        // that a second, unexpected callback would also show in the list.
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Host.idle(50);
        }
        Host.idle(200);
        assertEquals(Arrays.asList(ModelManagerResultCode.ALL_FILES_ARE_UPDATED), codes);
        assertArrayEquals(newer, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wrongChecksumOrSizeKeepsInstalledModel() throws Exception {
        File file = installed();
        host = new Host();
        byte[] newer = offerNewer();
        Context context = RuntimeEnvironment.getApplication();
        ModelManager manager = ModelManager.GetInstance();
        manager.InitModel(context);
        // The declared size is one byte more than the served file, so the answer that passes the
        // checksum still fails the size check.
        String offer = "\"models\":[{\"name\":\"ETFC\",\"url\":\"" + host.server.baseUrl()
                + "/models/ETFC.mdl\",\"size\":" + (newer.length + 1) + "}]}";
        List<ModelManagerResultCode> codes = new ArrayList<>();
        // 2029 is the checksum of key 1
        manager.GetModelResponse(true, new JSONObject("{\"checksum\":2028," + offer), 1, codes::add);
        manager.GetModelResponse(true, new JSONObject("{\"checksum\":2029," + offer), 1, codes::add);
        assertEquals(Arrays.asList(ModelManagerResultCode.CHECKSUM_ERROR,
                ModelManagerResultCode.DOWNLOAD_FILE_SIZE_INVALID), codes);
        assertArrayEquals(model(1, "old"), Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".temp").exists());
    }
}

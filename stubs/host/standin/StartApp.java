// Launcher for local runs: it does the host's part only. Robolectric stands in for the phone: it launches
// FullscreenActivity with the stand-in server (AppServer) as the app's server, turns the main looper for
// -Dstart.seconds, prints what the WebView loads and evaluates, feeds the microphone from -Dstart.wav
// (16-bit mono PCM WAV at 22050 Hz) and tells Robolectric's MediaPlayer the length of the file it plays.
// Run it with the start command in README.md; `mvn test` alone does not run it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.webkit.WebView;

import com.briterex.myet8.BuildSetting;
import com.briterex.myet8.FullscreenActivity;
import com.briterex.myet8.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        File files = new File(System.getProperty("start.files"));
        files.mkdirs();
        AppServer server = new AppServer(files);
        server.start();
        BuildSetting.debugServerUrl = server.baseUrl();
        System.out.println("Stand-in server: " + server.baseUrl() + " serving " + files);

        String wav = System.getProperty("start.wav", "");
        if (!wav.isEmpty()) {
            short[] pcm = wavSamples(new File(wav));
            System.out.println("Microphone: " + wav + ", " + pcm.length + " samples");
            // Robolectric asks for the source at every read: keep one per recording, each from the start.
            Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
            ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
                int pos = 0;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = pos < pcm.length ? pcm[pos++] : 0;
                    }
                    return size;
                }
            }));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthMs(source), 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.view_web);
        String url = null;
        String js = null;
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("start.seconds"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (!Objects.equals(url, shadowOf(web).getLastLoadedUrl())) {
                url = shadowOf(web).getLastLoadedUrl();
                System.out.println("WebView loaded: " + url);
                if (url.contains("HPort=")) {
                    System.out.println("Command server: http://127.0.0.1:" + url.replaceAll(".*HPort=(\\d+)&.*", "$1") + "/");
                }
            }
            if (!Objects.equals(js, shadowOf(web).getLastEvaluatedJavascript())) {
                js = shadowOf(web).getLastEvaluatedJavascript();
                System.out.println("WebView evaluated: " + js);
            }
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The samples of a WAV file's data chunk (16-bit mono expected). */
    static short[] wavSamples(File wav) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt();
            int size = b.getInt();
            if (id == 0x61746164) { // "data"
                short[] pcm = new short[Math.min(size, b.remaining()) / 2];
                b.asShortBuffer().get(pcm);
                return pcm;
            }
            b.position(b.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in " + wav);
    }

    /** The length of a file the app plays: from a WAV header, else as 128 kbit/s compressed audio. */
    static int lengthMs(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            File file = new File((String) f.get(source));
            byte[] head = Files.readAllBytes(file.toPath());
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (head.length > 44 && b.getInt(0) == 0x46464952) { // "RIFF"
                return (int) ((head.length - 44) * 1000L / b.getInt(28));
            }
            return (int) (file.length() * 8 / 128);
        } catch (Exception e) {
            return 1000;
        }
    }
}

/*
 * Drives teacher audio through HandleCommand with the command server's port, as the server would
 * call it. setUp starts a fresh handler and host, and the cached sentences land in files/owv. owv
 * makes raw PCM sentences with a known word count, serve puts them under L1 on the test HTTP
 * server, and preload builds a PRELOAD for them. Replies are compared in the wrapped form that
 * reply builds. The tests cover the cache, packed files, retried downloads, RENEW alignment and
 * PLAY_TEACHER_WAVE. The last of these captures the written samples through a ShadowAudioTrack
 * listener.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Jobs 4, 5 and 6 (data side): teacher audio through HandleCommand as the command server calls it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAudioTest {
    Host host;
    /**
     * Passed to HandleCommand as the caller's port.
     */
    int port;
    File owvDir;
    String lessonUrl;

    @Before
    public void setUp() throws Exception {
        // A fresh pool: no sentence preloaded yet, whatever ran before.
        MyETCommandHandler.resetAndGetInstance();
        host = new Host();
        FullscreenActivity activity = host.start();
        port = host.commandPort();
        owvDir = new File(activity.getFilesDir(), "owv");
        lessonUrl = host.server.baseUrl() + "/L1/";
    }

    @After
    public void tearDown() {
        host.stop();
    }

    String run(String command) {
        return MyETCommandHandler.getInstance().HandleCommand(command, port).strCmdResult;
    }

    static String reply(String xml) {
        // strCmdResult wraps the XML as the value of a parenthesised JSON object.
        return "({\"value\":\"" + xml + "\"})";
    }

    /** Raw OWV (16-bit LE mono PCM, 22050 Hz): one 150 ms tone burst per word, silence around each. */
    static byte[] owv(int words) {
        // 22050 × 15 / 100 = 3307 samples per 150 ms unit; words w take 2w+1 units, odd units
        // being tone, so owv(2) is 5 units or 33070 bytes.
        int unit = 22050 * 15 / 100;
        ByteBuffer b = ByteBuffer.allocate(2 * unit * (2 * words + 1)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < unit * (2 * words + 1); i++) {
            boolean tone = (i / unit) % 2 == 1;
            // The sine uses the global index i, so every burst continues one phase.
            b.putShort((short) (tone ? 8000 * Math.sin(i * 2 * Math.PI * 440 / 22050) : 0));
        }
        return b.array();
    }

    void serve(String name, byte[] data) throws Exception {
        // Served under L1/, the folder lessonUrl points to.
        File f = new File(host.serverDir, "L1/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * Sentences are numbered 0, 1, … in argument order, and each Url is relative to
     * SentencesUrlPrefix.
     */
    String preload(String... urls) {
        StringBuilder cmd = new StringBuilder("<FlashGame Action='PRELOAD' SentencesUrlPrefix='" + lessonUrl
                + "' SentencesExt='owv'>");
        for (int i = 0; i < urls.length; i++) {
            cmd.append("<Sentence Index='").append(i).append("' Url='").append(urls[i]).append("' />");
        }
        return run(cmd + "</FlashGame>");
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void preloadClearAndDeleteCachedData() throws Exception {
        byte[] s0 = owv(1), s1 = owv(2);
        serve("s0.owv", s0);
        serve("s1.owv", s1);
        String ready = reply("<FlashGame APReturn='SENTENCES_READY' />");
        assertEquals(ready, preload("s0.owv", "s1.owv"));
        // The cache name joins the lesson folder and the file name, with the dot as a dash:
        // L1/s0.owv becomes L1s0-owv.
        assertArrayEquals(s0, read(new File(owvDir, "L1s0-owv")));
        assertArrayEquals(s1, read(new File(owvDir, "L1s1-owv")));
        // A non-numeric Index makes the whole PRELOAD invalid.
        assertEquals(reply("<FlashGame APReturn='INVALID_COMMAND' />"), run("<FlashGame Action='PRELOAD' "
                + "SentencesUrlPrefix='" + lessonUrl + "' SentencesExt='owv'><Sentence Index='x' Url='s0.owv' /></FlashGame>"));

        assertEquals(reply("<FlashGame APReturn='YES' />"), run("<FlashGame Action='CLEAR' />"));
        // CLEAR empties files/owv.
        assertEquals(0, owvDir.list().length);
        // CLEAR forgets the lesson, so the same list is downloaded again.
        assertEquals(ready, preload("s0.owv", "s1.owv"));
        assertArrayEquals(s0, read(new File(owvDir, "L1s0-owv")));

        // DEL_CACHED_DATA empties files/owv and files/soundfx but keeps sentences (owv) and sounds (mp3).
        File junk = new File(owvDir, "part.tmp");
        File sound = new File(owvDir.getParentFile(), "soundfx/ding.mp3");
        File soundJunk = new File(owvDir.getParentFile(), "soundfx/ding.part");
        for (File f : new File[] {junk, sound, soundJunk}) {
            Files.write(f.toPath(), new byte[] {1});
        }
        assertEquals(reply("<FlashGame APReturn='DEL_CACHED_DATA_OK' />"), run("<FlashGame Action='DEL_CACHED_DATA' />"));
        // Files without the kept extensions go, the .mp3 and the cached sentence stay.
        assertFalse(junk.exists());
        assertFalse(soundJunk.exists());
        assertTrue(sound.exists());
        assertTrue(new File(owvDir, "L1s1-owv").exists());
        // Nothing to delete where there is no soundfx folder.
        sound.delete();
        // delete returns true only on an empty folder, so this also proves nothing else was left
        // in soundfx.
        assertTrue(sound.getParentFile().delete());
        assertEquals(reply("<FlashGame APReturn='DEL_CACHED_DATA_OK' />"), run("<FlashGame Action='DEL_CACHED_DATA' />"));
    }

    @Test
    public void packedPreloadSplitsSlicesPerSentence() throws Exception {
        byte[] a = owv(1), b = owv(2);
        // Layout of OwvPool.ProcessOwvsFile: version, file count, 2 unused bytes, then per slice
        // its size, its bytes, and the sentences it is written to. Slice b serves sentences 1 and 2.
        ByteBuffer packed = ByteBuffer.allocate(5 + 4 + a.length + 4 + 4 + b.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        packed.put((byte) 1).putShort((short) 2).putShort((short) 0);
        packed.putInt(a.length).put(a).putShort((short) 1).putShort((short) 0);
        packed.putInt(b.length).put(b).putShort((short) 2).putShort((short) 1).putShort((short) 2);
        serve("pack.owvs", packed.array());

        // One element takes sentences 0 to 2 from the pack; the Url-less element for 3 does not
        // keep the reply from being SENTENCES_READY.
        assertEquals(reply("<FlashGame APReturn='SENTENCES_READY' />"), run("<FlashGame Action='PRELOAD' SentencesExt='owvs'>"
                + "<Sentence Url='" + lessonUrl + "pack.owvs' StartIndex='0' EndIndex='2' />"
                + "<Sentence StartIndex='3' EndIndex='3' /></FlashGame>"));
        // Each sentence gets its own file, pack-<index>-owv, so sentences 1 and 2 both hold slice
        // b.
        assertArrayEquals(a, read(new File(owvDir, "L1pack-0-owv")));
        assertArrayEquals(b, read(new File(owvDir, "L1pack-1-owv")));
        assertArrayEquals(b, read(new File(owvDir, "L1pack-2-owv")));
        String renew = run("<FlashGame Action='RENEW' SentenceIdxArray='2' APSessionID='5' />");
        // Samples is bytes / 2, so 33070 bytes give 16535, and the two tone bursts give Words='2'.
        assertTrue(renew, renew.contains("<Sentence SentenceIdx='2' Samples='" + b.length / 2 + "' Words='2'>"));
    }

    @Test
    public void downloadCutShortIsFetchedAgain() throws Exception {
        byte[] s0 = owv(1);
        // The first answer stops half-way, the second is whole.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Exactly two connections are answered; the first announces the full
                // Content-Length but closes after half the body, so SENTENCES_READY and the whole
                // file prove the download was tried again.
                for (int n = 1; n <= 2; n++) {
                    try (Socket c = server.accept()) {
                        // Only the request line is read, the rest of the request is ignored.
                        new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                        OutputStream out = c.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + s0.length + "\r\nConnection: close\r\n\r\n").getBytes());
                        out.write(s0, 0, n == 1 ? s0.length / 2 : s0.length);
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            lessonUrl = "http://127.0.0.1:" + server.getLocalPort() + "/L1/";
            assertEquals(reply("<FlashGame APReturn='SENTENCES_READY' />"), preload("s0.owv"));
        }
        assertArrayEquals(s0, read(new File(owvDir, "L1s0-owv")));
    }

    @Test
    public void renewAlignsTeacherWaveOrAnswersErrors() throws Exception {
        String renew0 = "<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='5' />";
        // Before any PRELOAD, RENEW answers an error reply for that line naming
        // ArrayIndexOutOfBoundsException.
        assertEquals(reply("<FlashGame APReturn='TEACHER_WAVE' LineIdx='0' ErrCode='905' "
                + "ErrMsg='ArrayIndexOutOfBoundsException' />"), run(renew0));

        serve("s0.owv", owv(2));
        serve("s1.owv", owv(3));
        preload("s0.owv", "s1.owv");
        String align = run("<FlashGame Action='RENEW' SentenceIdxArray='0,1' APSessionID='5' />");
        // With two indexes, the reply describes sentence 1, the last listed, and owv(3) aligns to
        // three words.
        assertTrue(align, align.startsWith("({\"value\":\"<FlashGame APReturn='TEACHER_WAVE'><Sentence SentenceIdx='1' "));
        assertTrue(align, align.contains("Words='3'><Word Idx='0' "));
        assertTrue(align, align.endsWith("</Sentence></FlashGame>\"})"));

        // An index past the preloaded sentences gets an error reply with a different code.
        assertEquals(reply("<FlashGame APReturn='TEACHER_WAVE' LineIdx='2' ErrCode='902' "
                + "ErrMsg='ArrayIndexOutOfBoundsException' />"), run("<FlashGame Action='RENEW' SentenceIdxArray='2' APSessionID='5' />"));
        // A bad APSessionID is reported as 904 and the sentence is still aligned.
        String bad = run("<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='abc' />");
        assertTrue(bad, bad.contains("<Sentence SentenceIdx='0' ") && bad.contains("Words='2'>"));
    }

    @Test
    public void playTeacherWaveGetsSentenceWordOrSlowSamples() throws Exception {
        byte[] s0 = owv(1), s1 = owv(3);
        serve("s0.owv", s0);
        serve("s1.owv", s1);
        preload("s0.owv", "s1.owv");
        String align = run("<FlashGame Action='RENEW' SentenceIdxArray='1' APSessionID='5' />");
        // Start and End of word 1 are sample indexes into s1.
        Matcher word = Pattern.compile("<Word Idx='1' Start='(\\d+)' End='(\\d+)'").matcher(align);
        assertTrue(align, word.find());
        int start = Integer.parseInt(word.group(1)), end = Integer.parseInt(word.group(2));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects the bytes written to any AudioTrack; synchronized, because playback writes from
        // its own thread while take reads.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            String ok = reply("<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />");
            // LineIdx -1 is the sentence RENEW made current.
            assertEquals(ok, run("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='-1' WordIdx='-1' Speed='Normal' />"));
            assertArrayEquals(s1, take(played));
            assertEquals(ok, run("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='1' WordIdx='1' Speed='Normal' />"));
            // Samples are doubled into byte offsets, and End is inclusive, hence +2: Start 100 and
            // End 200 give bytes 200 to 401.
            assertArrayEquals(Arrays.copyOfRange(s1, 2 * start, 2 * end + 2), take(played));
            assertEquals(ok, run("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='-1' Speed='Slow' />"));
            byte[] slow = take(played);
            // Slow speed must give more than 1.25 times the bytes of the normal sentence.
            assertTrue(slow.length + " samples for " + s0.length, slow.length > s0.length * 5 / 4);
            // No sentence 2: nothing is played.
            assertEquals(ok, run("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='2' WordIdx='-1' Speed='Normal' />"));
            assertEquals(0, take(played).length);

            // Playback paused by the app: the command still returns, after at most 15 s.
            FutureTask<String> play = new FutureTask<>(() -> run("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='1' WordIdx='-1' Speed='Normal' />"));
            new Thread(play).start();
            // Waits up to 2 s for the first written bytes, so the pause lands during playback.
            for (int i = 0; i < 100 && take(played).length == 0; i++) {
                Thread.sleep(20);
            }
            MyETCommandHandler.getInstance().PauseAudioPlay();
            // 20 s leaves room above the 15 s limit.
            assertEquals(ok, play.get(20, TimeUnit.SECONDS));
        } finally {
            // Removed in finally, because the listener is registered statically on
            // ShadowAudioTrack and would otherwise see later tests' audio.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    static byte[] take(ByteArrayOutputStream played) {
        // Reading and resetting under the listener's lock means no bytes are lost or counted twice
        // between calls.
        synchronized (played) {
            byte[] data = played.toByteArray();
            played.reset();
            return data;
        }
    }
}

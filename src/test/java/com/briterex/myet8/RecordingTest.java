/*
 * Drives recording, teacher playback, upload and the choice of audio source through the command
 * handler, with an activity whose microphone is fed synthetic PCM. pcm builds tone and silence,
 * mic installs a ShadowAudioRecord source for each new AudioRecord, and renewTeacher serves a
 * teacher sentence and runs PRELOAD and RENEW. setUp grants the permission before start, so
 * STARTREC never waits for a prompt. tearDown clears the source, so later tests do not read this
 * microphone.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;

import com.valbelia.audio.MyETRecorderCache;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Jobs 6, 7, 8, 10 and 19 through FullscreenActivity and MyETCommandHandler, the mic fed by the test. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The sample rate of the fed PCM, the teacher sentence and the WAV header checked below.
     */
    static final int RATE = 22050;
    Host host;
    FullscreenActivity activity;
    /**
     * volatile, because the source provider sets it on the recording thread while the test thread
     * polls it.
     */
    volatile AudioRecord lastRecord;
    ShadowAudioRecord.AudioRecordSource source;

    /** A 440 Hz tone (amp > 0, speech) or silence (amp 0) of ms milliseconds. */
    static short[] pcm(int... msAndAmp) {
        // Arguments come in (ms, amplitude) pairs, each giving ms × RATE / 1000 samples, so 300 ms
        // gives 6615; the amplitude is the peak of a 440 Hz sine.
        List<Short> out = new ArrayList<>();
        for (int p = 0; p < msAndAmp.length; p += 2) {
            for (int i = 0; i < msAndAmp[p] * RATE / 1000; i++) {
                out.add((short) (msAndAmp[p + 1] * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
        }
        short[] s = new short[out.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = out.get(i);
        }
        return s;
    }

    /** Each new AudioRecord hears speech from its start, then silence (the shadow asks at every read). */
    void mic(short[] speech) {
        // The provider is called at every read, but it swaps the source only when the AudioRecord
        // changes, so pos restarts at 0 for each new recorder and carries on across reads of the
        // same one.
        ShadowAudioRecord.setSourceProvider(record -> {
            if (record != lastRecord) {
                lastRecord = record;
                source = new ShadowAudioRecord.AudioRecordSource() {
                    int pos = 0;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        // Past the speech, zeros are returned, and the full size is always
                        // reported, so reads never come up short.
                        for (int i = 0; i < size; i++, pos++) {
                            data[offset + i] = pos < speech.length ? speech[pos] : 0;
                        }
                        return size;
                    }
                };
            }
            return source;
        });
    }

    String cmd(String command) {
        return MyETCommandHandler.getInstance().HandleCommand(command, 0).responseStr;
    }

    /** PRELOAD and RENEW of one teacher sentence: three 300 ms words 200 ms apart, 1.5 s in all. */
    void renewTeacher() throws Exception {
        // 100+300+200+300+200+300+100 = 1500 ms, which is 33075 samples or 66150 little-endian
        // bytes.
        short[] wave = pcm(100, 0, 300, 9000, 200, 0, 300, 9000, 200, 0, 300, 9000, 100, 0);
        ByteBuffer bytes = ByteBuffer.allocate(wave.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(wave);
        // nanoTime gives each call a lesson path that no earlier call used.
        String lesson = "L" + System.nanoTime();
        File file = new File(host.serverDir, lesson + "/u/s0.owv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.array());
        // PRELOAD must report SENTENCES_READY before RENEW, whose alignment must find the three
        // tone bursts as three words.
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", cmd("<FlashGame Action='PRELOAD' SentencesUrlPrefix='"
                + host.server.baseUrl() + "/" + lesson + "/u/' SentencesExt='owv'><Sentence Index='0' Url='s0.owv' /></FlashGame>"));
        String renew = cmd("<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='5' />");
        assertTrue(renew, renew.startsWith("<FlashGame APReturn='TEACHER_WAVE'><Sentence SentenceIdx='0'") && renew.contains("Words='3'"));
    }

    long timed(String command, String reply) {
        // Returns how long the command kept the caller blocked.
        long start = System.currentTimeMillis();
        assertEquals(reply, cmd(command));
        return System.currentTimeMillis() - start;
    }

    @Before
    public void setUp() throws Exception {
        // Granted on the application before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = new Host();
        activity = host.start();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        host.stop();
    }

    @Test
    public void teacherWaveReturnsOncePlayedAndStopPlayCutsItShort() throws Exception {
        renewTeacher();
        String play = "<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='-1' Speed='Normal' />";
        // The samples played are TeacherAudioTest's; here the reply waits for the 1.5 s sentence.
        long whole = timed(play, "<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />");
        // At least the 1.5 s sentence, with up to 1.5 s of slack.
        assertTrue("whole " + whole, whole >= 1500 && whole < 3000);

        // Playback runs on its own thread; after 400 ms STOPPLAY answers State 0, and the player
        // must end within 1200 ms of the start, well short of 1500.
        Thread player = new Thread(() -> cmd(play));
        long start = System.currentTimeMillis();
        player.start();
        Thread.sleep(400);
        assertEquals("<FlashGame APReturn = 'PLAY_STATE' State = '0' />", cmd("<FlashGame Action='STOPPLAY' />"));
        player.join(5000);
        assertTrue(System.currentTimeMillis() - start < 1200);
    }

    @Test
    public void recordingEndsAfterThePauseAndIsScoredSavedAndPlayed() throws Exception {
        // 300 ms of silence, then 1 s of tone, then zeros for as long as the recorder reads.
        mic(pcm(300, 0, 1000, 8000));
        renewTeacher();
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='1' />", cmd("<FlashGame Action='STARTREC' />"));
        // Captures the volume value and the speaking status bit from each GETSTATUS reply.
        Pattern status = Pattern.compile("<FlashGame APReturn='VOLUME' Value='([0-9.E-]+)' Status='([01])' Type='1' />");
        double first = -1, loudest = 0;
        boolean spoke = false, ended = false;
        long start = System.currentTimeMillis();
        // Polls every 100 ms for up to 6 s; spoke needs status 1 with volume above 0.5, and ended
        // is the first status 0 after that.
        while (!ended && System.currentTimeMillis() - start < 6000) {
            Matcher m = status.matcher(cmd("<FlashGame Action='GETSTATUS' />"));
            assertTrue(m.matches());
            double value = Double.parseDouble(m.group(1));
            first = first < 0 ? value : first;
            loudest = Math.max(loudest, value);
            spoke |= m.group(2).equals("1") && value > 0.5;
            ended = spoke && m.group(2).equals("0");
            Thread.sleep(100);
        }
        long took = System.currentTimeMillis() - start;
        // The first reading comes from the silent opening, so it stays below 0.1.
        assertTrue("first " + first + ", loudest " + loudest, first < 0.1 && loudest > 0.5);
        assertTrue(spoke && ended);
        // Speech stops 1.3 s in, so the lower bound of 1700 ms requires recording to go on at
        // least 0.4 s into the silence.
        assertTrue("ended after " + took, took >= 1700 && took < 3000);

        String score = cmd("<FlashGame Action='GETSCORE' />");
        assertTrue(score, score.startsWith("<FlashGame APReturn='SCORE' SentenceIdx='0' Score='"));
        // The take is checked as a 44-byte PCM WAV header: RIFF size length−8, fmt size 16, format
        // 1, mono, 22050 Hz, 44100 bytes/s, block 2, 16 bits, data size length−44.
        byte[] wav = Files.readAllBytes(new File(activity.getFilesDir(), "wavcache/0.wav").toPath());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(RATE, h.getInt(24));
        assertEquals(RATE * 2, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(wav.length - 44, h.getInt(40));
        // More than 1.7 s of data: 2 × 22050 × 17 / 10 = 74970 bytes.
        assertTrue(wav.length > 44 + 2 * RATE * 17 / 10);

        long played = timed("<FlashGame Action='PLAY_STUDENT_WAVE' WordIdx='0' />", "<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />");
        // Student playback blocks for roughly the length of the take.
        assertTrue("played " + played, played >= 900 && played < 2000);
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='0' />", cmd("<FlashGame Action='STOPREC' />"));
    }

    @Test
    public void uploadPostsSavedTakesAndReportsTheServersFailures() throws Exception {
        // The cache is filled directly: take 0 is a 200 ms tone with a header from ETRecorder,
        // take 2 has an empty header and data, and take 1 is never saved.
        MyETRecorderCache cache = new MyETRecorderCache(activity);
        ETRecorder recorder = new ETRecorder(0);
        byte[] data = recorder.ShortArrayToByteArray(pcm(200, 8000));
        cache.saveFileFromWavHeaderAndData(recorder.getRecordWavHeader(data.length), data, "0.wav");
        cache.saveFileFromWavHeaderAndData(new byte[0], new byte[0], "2.wav");
        byte[] take = Files.readAllBytes(new File(activity.getFilesDir(), "wavcache/0.wav").toPath());

        String url = host.server.baseUrl() + "/upload";
        assertEquals("<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_OK' />",
                cmd("<FlashGame Action='UPLOAD_STUDENT_AUDIO' URL='" + url + "' FilePrefix='acc42_' SentenceIdxArray='0' />"));
        // The server stores each upload as prefix + index + ".wav", byte for byte the same as the
        // saved take.
        assertArrayEquals(take, Files.readAllBytes(new File(host.serverDir, "uploads/acc42_0.wav").toPath()));
        // A take never saved (1) is left out of the post, not reported; an empty one (2) is refused by the server.
        assertEquals("<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_FAIL' IdxArray='2'/>",
                cmd("<FlashGame Action='UPLOAD_STUDENT_AUDIO' URL='" + url + "' FilePrefix='b_' SentenceIdxArray='0,1,2' />"));
        assertTrue(new File(host.serverDir, "uploads/b_0.wav").exists());
        assertFalse(new File(host.serverDir, "uploads/b_1.wav").exists());
    }

    @Test
    public void debugAudioSourceChoiceIsUsedByTheNextRecorder() throws Exception {
        // The debug button toggles the panel; the radio choice is stored as "audio_source" in the
        // preferences of the same name.
        View button = activity.findViewById(R.id.b_debug_audio_source_switch);
        View panel = activity.findViewById(R.id.fl_audio_source_radio_group);
        assertTrue(button.isShown());
        assertFalse(panel.isShown());
        button.performClick();
        assertTrue(panel.isShown());
        activity.findViewById(R.id.rb_a_s_voice_recognition).performClick();
        button.performClick();
        assertFalse(panel.isShown());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                activity.getSharedPreferences("audio_source", 0).getInt("audio_source", -1));

        // Destroys the activity, resets the handler and relaunches, so the next recorder is
        // created fresh and reads the stored choice.
        host.controller.pause().stop().destroy();
        MyETCommandHandler.resetAndGetInstance();
        host.launch(null);
        mic(pcm(100, 0));
        renewTeacher();
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='1' />", cmd("<FlashGame Action='STARTREC' />"));
        // Waits up to about 1 s for the first read of a new AudioRecord, which sets lastRecord.
        for (int i = 0; i < 50 && lastRecord == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, lastRecord.getAudioSource());
        cmd("<FlashGame Action='STOPREC' />");
    }
}

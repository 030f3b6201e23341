/*
 * Feeds synthetic 440 Hz PCM to ASASUtil.detectEndPoint and hands each returned tag to
 * RecordingStateMachine, checking when an utterance begins and ends, when the machine stops on its
 * time limits, and how those stops shift the medium_sense threshold.
 */
package com.valbelia.asas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbelia.asas.ASASUtil.EPLevel;
import com.valbelia.asas.ASASUtil.EPTag;
import com.valbelia.audio.RecordingStateMachine;
import com.valbelia.audio.RecordingStateMachine.RECORDING_STATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The end-pointing rules the recorder stops by: ASASUtil's tags driving RecordingStateMachine. */
@RunWith(RobolectricTestRunner.class)
public class EndPointingTest {
    static final int RATE = 22050;

    /** ms of a 440 Hz tone with the given amplitude (0 = silence). */
    static short[] pcm(int ms, int amp) {
        // Samples are ms * RATE / 1000 with integer division, so 100 ms is 2205 samples and 50 ms
        // is 1102.
        short[] s = new short[ms * RATE / 1000];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (amp * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return s;
    }

    /**
     * Detection uses the machine's current sensitivity level, so a level the machine changes
     * applies to the next buffer.
     */
    static EPTag feed(ASASUtil asas, RecordingStateMachine machine, short[] pcm) {
        EPTag tag = asas.detectEndPoint(pcm, pcm.length, machine.getSensitiveLevel());
        machine.updateStateWithEPTag(tag);
        return tag;
    }

    static RecordingStateMachine machine() {
        RecordingStateMachine machine = new RecordingStateMachine();
        machine.initialize();
        return machine;
    }

    @Test
    public void silenceAndSoundsBelowTheLevelNeverStartAnUtterance() {
        ASASUtil asas = new ASASUtil(RATE);
        RecordingStateMachine machine = machine();
        // Three seconds of 100 ms buffers alternating silence and a tone of amplitude 500, too
        // quiet for the machine's starting level.
        for (int i = 0; i < 30; i++) {
            assertEquals(EPTag.none, feed(asas, machine, pcm(100, i % 2 == 0 ? 0 : 500)));
        }
        // 80 ms of speech is a click, not the start of an utterance.
        assertEquals(EPTag.none, feed(asas, machine, pcm(80, 8000)));
        assertEquals(EPTag.none, feed(asas, machine, pcm(100, 0)));
        assertEquals(RECORDING_STATE.WAITING, machine.getState());
        // The same quiet voice is speech at a more sensitive level.
        assertEquals(EPTag.utt_begin, new ASASUtil(RATE).detectEndPoint(pcm(200, 500), RATE / 5, EPLevel.high_sense));
    }

    @Test
    public void speechThenThePauseEndsTheUtterance() {
        ASASUtil asas = new ASASUtil(RATE);
        // The pause, 700 ms here, is how long silence must last after speech before the utterance
        // ends.
        asas.setPauseTime(700);
        RecordingStateMachine machine = machine();
        assertEquals(EPTag.none, feed(asas, machine, pcm(50, 8000)));
        // 50 ms plus 100 ms of loud tone is enough to mark the start of the utterance.
        assertEquals(EPTag.utt_begin, feed(asas, machine, pcm(100, 8000)));
        assertEquals(RECORDING_STATE.RECORDING, machine.getState());
        // Gaps between words shorter than the pause keep the utterance going.
        assertEquals(EPTag.none, feed(asas, machine, pcm(600, 0)));
        assertEquals(EPTag.none, feed(asas, machine, pcm(300, 8000)));
        assertEquals(EPTag.none, feed(asas, machine, pcm(600, 0)));
        // 600 ms of silence did not end it, but 600 + 150 = 750 ms passes the 700 ms pause; the
        // 300 ms of tone before had reset the count, or the earlier 600 + 600 would already have
        // ended it.
        assertEquals(EPTag.utt_end, feed(asas, machine, pcm(150, 0)));
        assertTrue(machine.isStop() && machine.isSuccess());

        // Both events in one buffer: utt_begin now, utt_end on the next call.
        asas.reset();
        // Two seconds of samples whose first 300 ms (RATE * 3 / 10 = 6615 samples, the length of
        // pcm(300, ...)) is tone and the rest silence.
        short[] both = new short[RATE * 2];
        System.arraycopy(pcm(300, 8000), 0, both, 0, RATE * 3 / 10);
        assertEquals(EPTag.utt_begin, asas.detectEndPoint(both, both.length, EPLevel.medium_sense));
        // A call with zero samples hands back the utt_end found in the earlier buffer.
        assertEquals(EPTag.utt_end, asas.detectEndPoint(both, 0, EPLevel.medium_sense));
    }

    @Test
    public void noSpeechStopsAndMakesTheLevelMoreSensitive() throws Exception {
        // MaxStartingTime and the EPLevel thresholds are static, so they are saved here and
        // restored in finally for the other tests.
        int maxStart = RecordingStateMachine.MaxStartingTime;
        int threshold = EPLevel.medium_sense.getThreshold();
        // Shortened to 300 so the loop's real sleeps, 50 ms each for at most 20 rounds, pass the
        // limit before the loop runs out.
        RecordingStateMachine.MaxStartingTime = 300;
        try {
            ASASUtil asas = new ASASUtil(RATE);
            RecordingStateMachine machine = machine();
            for (int i = 0; i < 20 && !machine.isStop(); i++) {
                Thread.sleep(50);
                assertEquals(EPTag.none, feed(asas, machine, pcm(50, 0)));
            }
            assertEquals(RECORDING_STATE.STOP_EXCEED_LIMIT, machine.getState());
            assertFalse(machine.isSuccess());
            // Stopping without speech lowers medium_sense's threshold by one THRESHOLD_STEP.
            assertEquals(threshold - EPLevel.THRESHOLD_STEP, EPLevel.medium_sense.getThreshold());
        } finally {
            RecordingStateMachine.MaxStartingTime = maxStart;
            // Steps the shared threshold back up to its saved value.
            while (EPLevel.medium_sense.getThreshold() < threshold) {
                EPLevel.medium_sense.decreaseLevel();
            }
        }
    }

    @Test
    public void speakingTooLongStopsAndMakesTheLevelLessSensitive() throws Exception {
        int maxLength = RecordingStateMachine.MaxRecordLength;
        int threshold = EPLevel.medium_sense.getThreshold();
        RecordingStateMachine.MaxRecordLength = 300;
        try {
            ASASUtil asas = new ASASUtil(RATE);
            RecordingStateMachine machine = machine();
            assertEquals(EPTag.utt_begin, feed(asas, machine, pcm(200, 8000)));
            for (int i = 0; i < 20 && !machine.isStop(); i++) {
                Thread.sleep(50);
                feed(asas, machine, pcm(50, 8000));
            }
            assertEquals(RECORDING_STATE.STOP_EXCEED_LIMIT, machine.getState());
            assertFalse(machine.isSuccess());
            // Stopping on length raises the threshold by one step instead.
            assertEquals(threshold + EPLevel.THRESHOLD_STEP, EPLevel.medium_sense.getThreshold());
        } finally {
            RecordingStateMachine.MaxRecordLength = maxLength;
            while (EPLevel.medium_sense.getThreshold() > threshold) {
                EPLevel.medium_sense.increaseLevel();
            }
        }
    }
}

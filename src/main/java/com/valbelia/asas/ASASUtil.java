package com.valbelia.asas;

/**
 * End-points 16-bit PCM. Audio is judged in 10 ms frames: a frame is voiced when its RMS is above
 * the EPLevel's threshold. utt_begin comes after MIN_SPEECH_TIME ms of voiced frames in a row,
 * utt_end after the pause time of unvoiced frames once speech has begun. Time is counted in
 * samples, so it does not depend on the buffer sizes or on the wall clock.
 */
public class ASASUtil {
    public enum EPTag {
        none, utt_begin, utt_end
    }

    /**
     * Each level holds an energy threshold (RMS of a frame, 16-bit scale). increaseLevel() makes
     * the level more sensitive (lower threshold), decreaseLevel() less sensitive (higher
     * threshold), in steps of THRESHOLD_STEP between MIN_THRESHOLD and MAX_THRESHOLD. Enum
     * constants are single instances, so the change is seen by every user of the constant.
     */
    public enum EPLevel {
        /**
         * Starting RMS thresholds. A higher sensitivity means a lower threshold.
         */
        low_sense(1000), medium_sense(500), high_sense(250);

        public static final int THRESHOLD_STEP = 50;
        public static final int MIN_THRESHOLD = 50;
        public static final int MAX_THRESHOLD = 4000;

        private volatile int threshold;

        EPLevel(int threshold) {
            this.threshold = threshold;
        }

        public int getThreshold() {
            return threshold;
        }

        public void increaseLevel() {
            // Example: from 250, four steps give 200, 150, 100 and 50, and the value then stays at
            // 50.
            threshold = Math.max(MIN_THRESHOLD, threshold - THRESHOLD_STEP);
        }

        public void decreaseLevel() {
            threshold = Math.min(MAX_THRESHOLD, threshold + THRESHOLD_STEP);
        }
    }

    public static final int FRAME_TIME = 10;        // ms
    public static final int MIN_SPEECH_TIME = 100;  // ms of voiced frames before utt_begin
    public static final int DEFAULT_PAUSE_TIME = 500; // ms, RecordingStateMachine's default

    private final int sampleRate;
    private final int frameSamples;
    private int pauseTime = DEFAULT_PAUSE_TIME;

    private long frameEnergy = 0;
    private int frameFill = 0;
    private long voicedSamples = 0;
    private long silentSamples = 0;
    private boolean inSpeech = false;
    private EPTag pendingTag = EPTag.none;

    public ASASUtil(int sampleRate) {
        this.sampleRate = sampleRate;
        // Example: 16000 Hz gives 160 samples per 10 ms frame. The max(1, …) keeps a frame at
        // least one sample long at very low rates.
        this.frameSamples = Math.max(1, sampleRate * FRAME_TIME / 1000);
    }

    /**
     * Silence (ms) after speech that ends the utterance. ETRecorder passes the state machine's
     * maxSlientTime, so both use the same pause.
     */
    public void setPauseTime(int pauseTimeMs) {
        pauseTime = pauseTimeMs;
    }

    /** Forgets all state; call before each recording. */
    public void reset() {
        frameEnergy = 0;
        frameFill = 0;
        voicedSamples = 0;
        silentSamples = 0;
        inSpeech = false;
        pendingTag = EPTag.none;
    }

    /**
     * Feeds the first count samples of pcm. Returns utt_begin or utt_end when that event happened
     * in these samples, else none. Should one buffer hold both events, the second one is returned
     * by the next call.
     */
    public EPTag detectEndPoint(short[] pcm, int count, EPLevel level) {
        // An event held back from the previous buffer is returned before any found in this one.
        EPTag result = pendingTag;
        pendingTag = EPTag.none;

        long threshold = level.getThreshold();
        // Compares a frame's sum of squares with threshold² × frameSamples, which means RMS >
        // threshold without a square root. Example: threshold 500 and 160 samples give a limit of
        // 40,000,000. A full-scale frame (32768² × 160) still fits in a long.
        long limit = threshold * threshold * frameSamples;
        // Example at 16000 Hz: utt_begin needs 1600 samples (10 voiced frames). A 500 ms pause
        // needs 8000 samples (50 frames).
        long speechSamples = (long) MIN_SPEECH_TIME * sampleRate / 1000;
        long pauseSamples = (long) pauseTime * sampleRate / 1000;

        // A partial frame carries over to the next call through frameEnergy and frameFill.
        for (int i = 0; i < count; i++) {
            frameEnergy += (long) pcm[i] * pcm[i];
            frameFill++;
            if (frameFill < frameSamples) {
                continue;
            }
            boolean voiced = frameEnergy > limit;
            frameEnergy = 0;
            frameFill = 0;

            EPTag tag = EPTag.none;
            if (!inSpeech) {
                // A single unvoiced frame before speech restarts the count toward utt_begin.
                voicedSamples = voiced ? voicedSamples + frameSamples : 0;
                if (voicedSamples >= speechSamples) {
                    inSpeech = true;
                    silentSamples = 0;
                    tag = EPTag.utt_begin;
                }
            } else {
                // A single voiced frame during speech restarts the count toward utt_end.
                silentSamples = voiced ? 0 : silentSamples + frameSamples;
                if (silentSamples >= pauseSamples) {
                    inSpeech = false;
                    voicedSamples = 0;
                    tag = EPTag.utt_end;
                }
            }

            if (tag != EPTag.none) {
                if (result == EPTag.none) {
                    result = tag;
                } else {
                    // Holds one event only; it is returned by the next call.
                    pendingTag = tag;
                }
            }
        }
        return result;
    }
}

/*
 * Wraps one microphone source and one playback path, and each runs on a worker thread that the
 * public methods start and join. The state codes, play flags and volume object are read from other
 * threads. The sample buffer has its own lock, so the record thread never needs the object's
 * monitor, which StartRecord and StopRecord hold while joining. Set maxPauseTime before
 * StartRecord for it to affect that take. Recorded samples come out as shorts or as little-endian
 * bytes, and getRecordWavHeader builds the header that goes before those bytes in a WAV file.
 */
package com.briterex.myet8;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.valbelia.asas.ASASUtil;
import com.valbelia.audio.RecordingStateMachine;
import com.valbelia.utils.MyETTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records 16-bit mono PCM at MyETSetting.FileSampleRate on its own thread. Each buffer sets the
 * volume, is end-pointed by ASASUtil and its tag goes to a RecordingStateMachine; when the machine
 * stops (the learner paused for maxPauseTime, spoke too long, or never began to speak) the take
 * ends by itself and GetAutoRecState becomes 0. The take is kept until the next StartRecord.
 * Plays short[] through an AudioTrack on its own thread; getAudioPlayerState is 1 once the
 * samples' duration has passed (wall clock) or playback was stopped.
 */
public class ETRecorder {
    /**
     * Values returned by getAudioRecordState.
     */
    private static final int RECORD_STATE_IDLE = 0;
    private static final int RECORD_STATE_RECORDING = 1;
    // End-pointing stopped the take. Not idle, so GetVolumeStatus does not start a new take
    // (which would drop this one) before GETSCORE or STOPREC.
    private static final int RECORD_STATE_AUTO_STOPPED = 2;

    // Volume is RMS/32768 times this, at most 1.
    private static final double VOLUME_SCALE = 4.0;

    /** The tutor's longest pause in ms; StartRecord hands it to the state machine. */
    public long maxPauseTime = 0;

    /**
     * Passed unchanged to each new AudioRecord as its input source.
     */
    private final int m_audioSource;
    private Context m_context;

    // recording
    private Thread m_recordThread;
    /**
     * Cleared by StopRecord to end the record loop; the record thread reads it after each buffer
     * and in its finally block.
     */
    private volatile boolean m_isRecording = false;
    private volatile int m_recordState = RECORD_STATE_IDLE;
    /**
     * Polled by callers on other threads, so it is volatile like the other state fields.
     */
    private volatile int m_autoRecState = 0;
    private final RecordVolume m_volume = new RecordVolume();
    /**
     * Guards m_samples and m_numSamples. It is a separate lock because StopRecord holds this
     * object's monitor while joining the record thread, and that thread would deadlock if it
     * appended under the same monitor.
     */
    private final Object m_dataLock = new Object();
    /**
     * Capacity grows in appendSamples; only the first m_numSamples entries are recorded audio.
     */
    private short[] m_samples = new short[0];
    private int m_numSamples = 0;
    /**
     * One machine is reused for every take; StartRecord re-initializes it before each one.
     */
    private final RecordingStateMachine m_stateMachine = new RecordingStateMachine();
    private final int m_minPauseTime;
    private final ASASUtil m_asas = new ASASUtil(MyETSetting.FileSampleRate);

    // playback
    private Thread m_playThread;
    private volatile AudioTrack m_audioTrack;
    private volatile boolean m_stopPlay = false;
    private volatile boolean m_pausePlay = false;
    /**
     * Starts at 1 because nothing is queued to play.
     */
    private volatile int m_playerState = 1;

    public ETRecorder(int audioSource) {
        m_audioSource = audioSource;
        // The machine's own default pause is the floor for the tutor's pause.
        m_minPauseTime = m_stateMachine.maxSlientTime;
        Log.i("ETRecorder", "audio source = " + audioSource);
    }

    public void SetContext(Context context) {
        m_context = context;
    }

    // Recording //////////////////////////////////////////////////////////////

    /**
     * Ends any take in progress, clears the recorded data and starts a new take.
     */
    public synchronized void StartRecord() {
        // Joins any old record thread first, so two threads never append into the new buffer.
        StopRecord();

        synchronized (m_dataLock) {
            // Starts with room for one second at the file rate; appendSamples grows it as needed.
            m_samples = new short[MyETSetting.FileSampleRate];
            m_numSamples = 0;
        }
        m_volume.reset();

        m_stateMachine.initialize();
        // The pause is in ms here and goes to the machine in seconds. For example, maxPauseTime
        // 2500 above the floor gives 2.5; a tutor pause below the floor is raised to it.
        m_stateMachine.setPauseTime(Math.max(maxPauseTime, m_minPauseTime) / 1000.0);
        m_asas.reset();
        // Read back from the machine after setPauseTime, so the detector and the machine use the
        // same pause.
        m_asas.setPauseTime(m_stateMachine.maxSlientTime);

        int rate = MyETSetting.FileSampleRate;
        // The size is in bytes. Zero or negative values are error codes, and then no take starts.
        int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            Log.e("ETRecorder", "getMinBufferSize = " + bufferSize);
            return;
        }

        final AudioRecord audioRecord;
        try {
            // Until startRecording succeeds, each early return leaves the idle state that
            // StopRecord set above.
            audioRecord = new AudioRecord(m_audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (IllegalArgumentException e) {
            Log.e("ETRecorder", "AudioRecord: " + e.toString());
            return;
        }
        // The record thread is not running yet, so this method must release the recorder itself.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("ETRecorder", "AudioRecord not initialized");
            audioRecord.release();
            return;
        }

        AutomaticGainControl agc = null;
        NoiseSuppressor ns = null;
        // Each effect is bound to the recorder's session and is made only when it is enabled, the
        // device offers it and create returns one.
        if (MyETSetting.enable_hardware_audio_process) {
            int sessionId = audioRecord.getAudioSessionId();
            if (MyETSetting.settings_enable_automatic_gain_control && AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId);
                if (agc != null) {
                    agc.setEnabled(true);
                }
            }
            if (MyETSetting.settings_enable_noise_suppressor && NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sessionId);
                if (ns != null) {
                    ns.setEnabled(true);
                }
            }
        }
        Log.i("ETRecorder", "AGC = " + (agc != null) + ", NS = " + (ns != null));

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e("ETRecorder", "startRecording: " + e.toString());
            // Releases the effects made above along with the recorder.
            releaseRecorder(audioRecord, agc, ns);
            return;
        }

        // Set only after the microphone has really started, so state 1 always means the record
        // thread is running.
        m_isRecording = true;
        m_recordState = RECORD_STATE_RECORDING;
        m_autoRecState = 1;
        // Half the byte size, because each 16-bit sample takes two bytes; for example, 3840 bytes
        // give a 1920-sample read buffer.
        m_recordThread = new RecordThread(audioRecord, bufferSize / 2, agc, ns);
        m_recordThread.start();
    }

    /**
     * Ends the take (keeping its data) and releases the microphone.
     */
    public synchronized void StopRecord() {
        m_isRecording = false;
        Thread t = m_recordThread;
        // A thread that joins itself would wait forever, so the join is skipped when this runs on
        // the record thread.
        if (t != null && t != Thread.currentThread()) {
            try {
                // Returns after run() has stopped and released the AudioRecord in its finally
                // block, so the microphone is free when StopRecord returns.
                t.join();
            } catch (InterruptedException e) {
                Log.i("ETRecorder", "StopRecord interrupted");
            }
        }
        m_recordThread = null;
        // This also turns a take that stopped on its own (state 2) into idle. The samples stay
        // until the next StartRecord.
        m_recordState = RECORD_STATE_IDLE;
        m_autoRecState = 0;
    }

    public void ReleaseAudioRec() {
        StopRecord();
    }

    /** 0 idle; 1 recording; 2 the take was ended by end-pointing and is kept. */
    public int getAudioRecordState() {
        return m_recordState;
    }

    /**
     * The same object is returned each time and is updated in place by the record thread.
     */
    public RecordVolume GetCurrentVolume() {
        return m_volume;
    }

    /** 1 from StartRecord until end-pointing (or StopRecord) ends the take, else 0. */
    public int GetAutoRecState() {
        return m_autoRecState;
    }

    public short[] GetRecordedSamples() {
        return GetRecordedDataShort();
    }

    public int GetNumOfSamples() {
        synchronized (m_dataLock) {
            return m_numSamples;
        }
    }

    public byte[] GetRecordedData() {
        return ShortArrayToByteArray(GetRecordedDataShort());
    }

    /**
     * A copy trimmed to the recorded count, so later appends do not change what the caller holds.
     */
    public short[] GetRecordedDataShort() {
        synchronized (m_dataLock) {
            short[] data = new short[m_numSamples];
            System.arraycopy(m_samples, 0, data, 0, m_numSamples);
            return data;
        }
    }

    /** Replaces the recorded data with the given samples. */
    public void FakeRecordedData(short[] wa) {
        // The array is cloned so later changes by the caller do not reach the stored take; null
        // empties it.
        synchronized (m_dataLock) {
            if (wa == null) {
                m_samples = new short[0];
                m_numSamples = 0;
            } else {
                m_samples = wa.clone();
                m_numSamples = wa.length;
            }
        }
    }

    private void appendSamples(short[] buf, int count) {
        synchronized (m_dataLock) {
            if (m_numSamples + count > m_samples.length) {
                // The buffer at least doubles. For example, capacity 16000 holding 15000 plus 2048
                // new samples becomes 32000, so growth costs stay proportional to the total
                // recorded.
                short[] bigger = new short[Math.max(m_samples.length * 2, m_numSamples + count)];
                System.arraycopy(m_samples, 0, bigger, 0, m_numSamples);
                m_samples = bigger;
            }
            System.arraycopy(buf, 0, m_samples, m_numSamples, count);
            m_numSamples += count;
        }
    }

    /**
     * The caller passes count > 0 only. For example, a constant amplitude of 4096 gives RMS 4096,
     * 0.125 × 4 = 0.5, and 8192 or louder gives 1.0.
     */
    private static double level(short[] buf, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) buf[i] * buf[i];
        }
        double rms = Math.sqrt(sum / count);
        return Math.min(1.0, rms / 32768.0 * VOLUME_SCALE);
    }

    /**
     * Effects are released before the recorder whose session they are attached to.
     */
    private static void releaseRecorder(AudioRecord audioRecord, AutomaticGainControl agc, NoiseSuppressor ns) {
        if (agc != null) {
            agc.release();
        }
        if (ns != null) {
            ns.release();
        }
        audioRecord.release();
    }

    /**
     * After start, only this thread reads from, stops and releases its AudioRecord.
     */
    private class RecordThread extends Thread {
        private final AudioRecord audioRecord;
        private final short[] buf;
        private final AutomaticGainControl agc;
        private final NoiseSuppressor ns;

        RecordThread(AudioRecord audioRecord, int bufferSamples, AutomaticGainControl agc, NoiseSuppressor ns) {
            super("ETRecorder-record");
            this.audioRecord = audioRecord;
            this.buf = new short[bufferSamples];
            this.agc = agc;
            this.ns = ns;
        }

        @Override
        public void run() {
            int rate = MyETSetting.FileSampleRate;
            long startTime = MyETTime.now();
            long total = 0;
            try {
                while (m_isRecording) {
                    int n = audioRecord.read(buf, 0, buf.length);
                    // Negative values are AudioRecord error codes; they end the take like an
                    // auto-stop.
                    if (n < 0) {
                        Log.e("ETRecorder", "read error " + n);
                        break;
                    }
                    if (n == 0) {
                        // A short sleep keeps an empty read from turning into a busy loop.
                        Thread.sleep(10);
                        continue;
                    }
                    // The buffer is stored before end-pointing, so the buffer that ends the take
                    // is kept in it.
                    appendSamples(buf, n);
                    m_volume.setVolume(level(buf, n));

                    ASASUtil.EPTag tag = m_asas.detectEndPoint(buf, n, m_stateMachine.getSensitiveLevel());
                    if (tag != ASASUtil.EPTag.none) {
                        Log.i("ETRecorder", "EP tag " + tag + " at " + total * 1000 / rate + " ms");
                    }
                    m_stateMachine.updateStateWithEPTag(tag);
                    // The loop breaks with m_isRecording still true, and the finally block reads
                    // that as a take that ended by itself.
                    if (m_stateMachine.isStop()) {
                        Log.i("ETRecorder", "stopped by end-pointing: " + m_stateMachine.getState() + ", success = " + m_stateMachine.isSuccess());
                        break;
                    }

                    // A real read blocks until the audio is there; keep the same pace when it
                    // does not (under Robolectric it returns at once).
                    total += n;
                    // Expected time minus actual time. For example, at 16000 Hz after 32000
                    // samples the audio covers 2000 ms, and if only 1500 ms have passed the thread
                    // sleeps 500 ms.
                    long ahead = startTime + total * 1000 / rate - MyETTime.now();
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            } catch (InterruptedException e) {
                Log.i("ETRecorder", "record thread interrupted");
            } finally {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.e("ETRecorder", "stop: " + e.toString());
                }
                releaseRecorder(audioRecord, agc, ns);
                // Read errors and interruption also arrive here with the flag set, so they report
                // state 2 as well.
                if (m_isRecording) {
                    // Ended by itself, not by StopRecord.
                    m_isRecording = false;
                    m_recordState = RECORD_STATE_AUTO_STOPPED;
                    m_autoRecState = 0;
                    m_volume.reset();
                }
            }
        }
    }

    // Playback ///////////////////////////////////////////////////////////////

    /**
     * Stops any playback and plays wa. getAudioPlayerState() is 0 until the samples' duration has
     * passed, then 1; at once 1 for a null or empty array.
     */
    public synchronized void PlayPCMShortArray(short[] wa) {
        // Synchronized and stopping first means there is at most one play thread and one
        // AudioTrack at a time.
        StopPlay();
        if (wa == null || wa.length == 0) {
            m_playerState = 1;
            return;
        }
        m_stopPlay = false;
        m_pausePlay = false;
        // Set before the thread starts, so a poll right after this call already sees 0.
        m_playerState = 0;
        m_playThread = new PlayThread(wa);
        m_playThread.start();
    }

    /** 1 when nothing is left to play, 0 while playing or paused. */
    public int getAudioPlayerState() {
        return m_playerState;
    }

    public synchronized void StopPlay() {
        // Both loops in the play thread check this flag.
        m_stopPlay = true;
        AudioTrack track = m_audioTrack;
        if (track != null) {
            // Wakes a write that blocks on a paused track.
            try {
                track.stop();
            } catch (IllegalStateException e) {
                Log.e("ETRecorder", "stop: " + e.toString());
            }
        }
        Thread t = m_playThread;
        if (t != null && t != Thread.currentThread()) {
            // The interrupt wakes the thread's 10 ms sleep. The join waits until its finally block
            // has released the track.
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Log.i("ETRecorder", "StopPlay interrupted");
            }
        }
        m_playThread = null;
        // Reports 1 even when no thread was running.
        m_playerState = 1;
    }

    public void PausePlay() {
        AudioTrack track = m_audioTrack;
        if (track != null && !m_pausePlay) {
            // The flag also freezes the played-time count in PlayThread.advance, so paused time
            // does not count toward the duration.
            m_pausePlay = true;
            try {
                track.pause();
            } catch (IllegalStateException e) {
                Log.e("ETRecorder", "pause: " + e.toString());
            }
        }
    }

    public void ResumePlay() {
        AudioTrack track = m_audioTrack;
        if (track != null && m_pausePlay) {
            m_pausePlay = false;
            try {
                track.play();
            } catch (IllegalStateException e) {
                Log.e("ETRecorder", "play: " + e.toString());
            }
        }
    }

    public void PlayOrPause() {
        // Toggles on the pause flag; nothing changes while no track exists.
        if (m_pausePlay) {
            ResumePlay();
        } else {
            PausePlay();
        }
    }

    private class PlayThread extends Thread {
        private final short[] samples;
        /**
         * Unpaused wall time in ms since play began; compared with the samples' duration to end
         * playback.
         */
        private long playedTime = 0;
        private long lastTime;

        PlayThread(short[] samples) {
            super("ETRecorder-play");
            this.samples = samples;
        }

        // Adds the wall time since the last call, unless paused.
        private void advance() {
            long now = MyETTime.now();
            if (!m_pausePlay) {
                playedTime += now - lastTime;
            }
            lastTime = now;
        }

        @Override
        public void run() {
            int rate = MyETSetting.FileSampleRate;
            // Integer ms, truncated; for example, 24000 samples at 16000 Hz give 1500 ms.
            long duration = (long) samples.length * 1000 / rate;
            AudioTrack track = null;
            try {
                int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize <= 0) {
                    // Fallback of rate/5 bytes, which is 100 ms of 16-bit mono; for example, 3200
                    // bytes at 16000 Hz.
                    bufferSize = rate / 5;
                }
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // Published so StopPlay, PausePlay and ResumePlay can reach the track from other
                // threads.
                m_audioTrack = track;
                track.play();
                lastTime = MyETTime.now();

                // Written as bytes, in chunks of whole samples, so a stop is seen between chunks.
                byte[] data = ShortArrayToByteArray(samples);
                // Clears the low bit so each chunk holds whole samples; for example, 3841 becomes
                // 3840.
                int chunk = bufferSize & ~1;
                int offset = 0;
                while (!m_stopPlay && offset < data.length) {
                    int n = Math.min(chunk, data.length - offset);
                    int written = track.write(data, offset, n);
                    // Zero or an error code ends the writes, but the wait loop below still runs
                    // until the duration has passed.
                    if (written <= 0) {
                        Log.e("ETRecorder", "write returned " + written);
                        break;
                    }
                    offset += written;
                    advance();
                }
                // Writes can finish while audio is still buffered, so state 1 waits until the
                // played time reaches the samples' duration.
                while (!m_stopPlay && playedTime < duration) {
                    Thread.sleep(10);
                    advance();
                }
            } catch (InterruptedException e) {
                Log.i("ETRecorder", "play thread interrupted");
            } catch (RuntimeException e) {
                Log.e("ETRecorder", "AudioTrack: " + e.toString());
            } finally {
                // Cleared before the track is released, so pause and resume calls stop finding it.
                m_audioTrack = null;
                if (track != null) {
                    try {
                        track.stop();
                    } catch (IllegalStateException e) {
                        Log.e("ETRecorder", "stop: " + e.toString());
                    }
                    track.release();
                }
                // Reached on every exit path, so the state never stays 0 after the thread ends.
                m_playerState = 1;
            }
        }
    }

    // WAV ////////////////////////////////////////////////////////////////////

    /**
     * The 44-byte RIFF header for dataSizeInBytes bytes of PCM at MyETSetting's rate, channels
     * and bits per sample.
     */
    public byte[] getRecordWavHeader(int dataSizeInBytes) {
        int rate = MyETSetting.FileSampleRate;
        int channels = MyETSetting.Channel;
        int bits = MyETSetting.WavBitPerSample;
        // For example, 16000 Hz, 1 channel and 16 bits give blockAlign 2 and byteRate 32000.
        int blockAlign = channels * bits / 8;
        int byteRate = rate * blockAlign;

        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: the 44-byte header plus the data, minus 8, is
        // 36 + dataSizeInBytes.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSizeInBytes);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // The 16 above is the PCM fmt chunk size, and format code 1 means uncompressed PCM.
        header.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(byteRate);
        header.putShort((short) blockAlign).putShort((short) bits);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSizeInBytes);
        // The header only; the caller appends the data bytes, for example from GetRecordedData.
        return header.array();
    }

    /** Little-endian 16-bit. */
    public byte[] ShortArrayToByteArray(short[] sa) {
        byte[] b = new byte[sa.length * 2];
        for (int i = 0; i < sa.length; i++) {
            // Low byte first; for example, 0x1234 becomes 34 12, and -2 (0xFFFE) becomes FE FF.
            b[i * 2] = (byte) (sa[i] & 0xff);
            b[i * 2 + 1] = (byte) ((sa[i] >> 8) & 0xff);
        }
        return b;
    }
}

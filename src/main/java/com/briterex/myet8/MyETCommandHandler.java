/*
 * Receives XML command strings, parses each into a command object, and dispatches on its action
 * name. The handlers load and play teacher sentence audio through OwvPool and ETRecorder, record
 * and score the student, play sound effects through SoundEffectPlayer, and report errors or upload
 * requests through MyETActivityInterface. HandleCommand is where commands enter: it blocks while
 * paused, returns an empty result once stopped, and otherwise wraps the XML reply in a
 * ({"value":"..."}) string, keeping the raw reply for resultCallback. setAppContext must run
 * before commands that use the recorder, because it creates it. A RENEW stores the sentence
 * indices that a later STARTREC checks, and GETSCORE scores what STARTREC recorded.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.briterex.asas3.ASAS3Controller;
import com.valbelia.audio.MyETRecorderCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Kept as a lazily created singleton; the only constructor is private, so instances come from
 * getInstance or resetAndGetInstance.
 */
public class MyETCommandHandler {
    /**
     * Shared instance; resetAndGetInstance moves the old one to the stopped state before replacing
     * it.
     */
    private static MyETCommandHandler _instance = null;
    private Context m_appContext;
    private MyETActivityInterface m_actIf;
    /**
     * Handles preloading and renewing sentences, per-sentence analysis state, scoring and
     * student-wave extraction for this handler.
     */
    private OwvPool m_pFlashOwvPool = new OwvPool();
    /**
     * Created in setAppContext, so every command that touches the recorder needs that call first.
     */
    private ETRecorder m_etRecorder;
    /**
     * Indices the pool reports after a RENEW. It is null until then and is reset to null at the
     * start of each RENEW; while it is null, STARTREC fails with error 901.
     */
    private int[] m_nArraySentenceIndices;
    private SoundEffectPlayer m_SoundEffectPlayer = new SoundEffectPlayer();
    private String m_cacheDirectory;
    /**
     * STOPPED makes HandleCommand return empty results, PAUSED makes it block, and ON lets
     * commands run; Stop, Pause and Resume set these states.
     */
    private static final int COMMAND_HANDLER_STATE_STOPPED = -1;
    private static final int COMMAND_HANDLER_STATE_PAUSED = 0;
    private static final int COMMAND_HANDLER_STATE_ON = 1;

    private int m_handlerState = COMMAND_HANDLER_STATE_ON;
    /**
     * Set by grantRecordAudioPermission or by a STARTREC that finds the permission granted;
     * GETSTATUS checks it before starting a recording on its own.
     */
    private boolean m_bHasRecordAudioPerm = false;


    /**
     * nTimeToRespond is a delay in milliseconds that HandleCommand waits out when positive.
     * strCmdResult is the reply as sent back, and responseStr is the unwrapped reply that
     * resultCallback forwards.
     */
    public class MyETCommandResult {
        int nTimeToRespond = 0;
        public  String strCmdResult;
        public  String responseStr;
    }

    private MyETCommandHandler() {

    }

    /**
     * The old instance is stopped first, so a thread blocked in its pause loop returns an empty
     * result. The new instance has no context, interface or cache directory, so the setters must
     * be called again.
     */
    public static MyETCommandHandler resetAndGetInstance() {
        if (_instance != null) {
            _instance.Stop();
            _instance = null;
        }
        _instance = new MyETCommandHandler();

        return _instance;
    }

    public static MyETCommandHandler getInstance() {
        if (_instance == null) {
            _instance = new MyETCommandHandler();
        }
        return _instance;
    }

    /**
     * The context is stored before the recorder is built because GetAudioSource reads preferences
     * through it. Only the first call creates the recorder; later calls just hand it the new
     * context.
     */
    public void setAppContext(Context appContext) {
        m_appContext = appContext;
        m_pFlashOwvPool.setAppContext(m_appContext);
        m_SoundEffectPlayer.setAppContext(m_appContext);

        if (m_etRecorder == null) {
            m_etRecorder = new ETRecorder(GetAudioSource());
        }

        m_etRecorder.SetContext(m_appContext);
    }

    public void setActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;

        m_SoundEffectPlayer.setActivityInterface(m_actIf);
    }

    /**
     * The pool and the sound-effect player receive the same directory that this handler keeps.
     */
    public void setCacheDirectory(String cacheDirectory) {
        m_cacheDirectory = cacheDirectory;

        m_pFlashOwvPool.setCacheDirectory(cacheDirectory);
        m_SoundEffectPlayer.setCacheDirectory(cacheDirectory);
    }

    public String getCacheDirectory() {
        return m_cacheDirectory;
    }

    public void grantRecordAudioPermission() {
        m_bHasRecordAudioPerm = true;
    }

    /**
     * Runs one command on the caller's thread and may block for seconds: the pause wait, the
     * synchronized handlers, playback polling and sound-effect delays all happen here.
     */
    public MyETCommandResult HandleCommand(String strCommand, int port) {
        // Polls once a second; Resume or Stop ends the wait.
        while (m_handlerState == COMMAND_HANDLER_STATE_PAUSED) {
            SystemClock.sleep(1000);
        }

        MyETCommandResult cmdResult = new MyETCommandResult();

        // Checked after the pause loop, so a Stop issued during a pause releases the caller with
        // an empty strCmdResult and a null responseStr.
        if (m_handlerState == COMMAND_HANDLER_STATE_STOPPED) {
            cmdResult.strCmdResult = "";

            return cmdResult;
        }

        // An empty command gets an empty, unwrapped result.
        if (strCommand.length() == 0) {
            cmdResult.strCmdResult = "";
            cmdResult.nTimeToRespond = 0;
        } else {
            String strResponse = "";
            FlashGameXML xmlds = new FlashGameXML();
            strCommand = xmlds.EscapeAndCharacter(strCommand);
            ByteArrayInputStream inputString = new ByteArrayInputStream(strCommand.getBytes(StandardCharsets.UTF_8));
            FlashGameXML.FlashGameClass fg = null;
            // A parse failure is only logged: the command object stays null, the action stays
            // empty, no branch matches, and the reply becomes ({"value":""}).
            try {
                fg = xmlds.parse(inputString);
            } catch (IOException e) {
                Log.e("HandleCommand", "IOException");
            } catch (XmlPullParserException e) {
                Log.e("HandleCommand", "XmlPullParserException");
            }

            String act = "";
            if (null != fg) {
                act = fg.action;
            }
            int nTimeToRespond = 0;
            if (act.equals("IS_ALIVE")) {
                strResponse = IsAlive(port);

                // This branch calls the activity interface, so setActivityInterface must have run.
                m_actIf.checkReadWriteStoragePermission();
            } else if (act.equals("LOG")) {
                strResponse = Log(fg);
            } else if (act.equals("PRELOAD") || act.equals("PLAY_TEACHER_WAVE") ||
                    act.equals("RENEW") || act.equals("GETSCORE") ||
                    act.equals("CLEAR") || act.equals("STARTREC")) {
                  // These six actions go through the synchronized HandleCommandSync, so two
                  // callers cannot run them at once; the other branches here do not take that
                  // lock.
                  strResponse = HandleCommandSync(fg).strCmdResult;
            } else if (act.equals("STOPPLAY")) {
                strResponse = StopPlayTeacherWave();
                // Only the result field becomes -1; the local delay stays 0, so no wait follows.
                cmdResult.nTimeToRespond = -1;
            } else if (act.equals("STOPREC")) {
                strResponse = StopRecord();
            } else if (act.equals("GETSTATUS")) {
                strResponse = GetVolumeStatus();
            } else if (act.equals("PLAY_STUDENT_WAVE")) {
                strResponse = PlayStudentWave(fg).strCmdResult;
            } else if (act.equals("PLAY_SOUND")) {
                MyETCommandResult soundResult = PlaySoundEffect(fg);
                strResponse = soundResult.strCmdResult;
                nTimeToRespond = soundResult.nTimeToRespond;
            } else if (act.equals("STOP_SOUND")) {
                strResponse = StopSoundEffect();
            } else if (act.equals("UPLOAD_STUDENT_AUDIO")) {
                strResponse = UploadSudentAudio(fg);
            } else if (act.equals("DEL_CACHED_DATA")) {
                strResponse = DeleteCacheFile();
            }

            // For example, <FlashGame APReturn='YES' /> becomes ({"value":"<FlashGame
            // APReturn='YES' />"}). Replies use single quotes so they do not end the double-quoted
            // value, and a null reply is written as the text null.
            cmdResult.strCmdResult = String.format(Locale.ROOT, "({\"value\":\"%s\"})", strResponse);
            cmdResult.responseStr = strResponse;

            // Keep the caller waiting until the sound effect has finished
            if (nTimeToRespond > 0) {
                // An interruption ends the wait early without an error.
                try {
                    Thread.sleep(nTimeToRespond);
                } catch (InterruptedException e) {
                }
            }
        }

        return cmdResult;
    }

    /**
     * Synchronized on this handler, so preloading, teacher playback, renewing, scoring, clearing
     * and starting a recording never overlap across threads. An action outside these six returns a
     * null strCmdResult.
     */
    private synchronized MyETCommandResult HandleCommandSync(FlashGameXML.FlashGameClass fg) {
        MyETCommandResult cmdResult = new MyETCommandResult();
        String strResponse = "";
        if (fg.action.equals("PRELOAD")) {
            strResponse = Preload(fg);
            cmdResult.strCmdResult = strResponse;
        } else if (fg.action.equals("PLAY_TEACHER_WAVE")) {
            cmdResult = PlayTeacherWave(fg);
        } else if (fg.action.equals("RENEW")) {
            strResponse = Renew(fg);
            cmdResult.strCmdResult = strResponse;
        } else if (fg.action.equals("GETSCORE")) {
            strResponse = GetScore();
            cmdResult.strCmdResult = strResponse;
        } else if (fg.action.equals("CLEAR")) {
            strResponse = ClearOWVPool();
            cmdResult.strCmdResult = strResponse;
        } else if (fg.action.equals("STARTREC")) {
            strResponse = StartRec();
            cmdResult.strCmdResult = strResponse;
        }

        return cmdResult;
    }

    /**
     * With port 8080 and pool process id 1234, the reply is <FlashGame APReturn='IS_ALIVE'
     * Port='8080' ProcessID='1234' />.
     */
    private String IsAlive(int port) {
        return  String.format(Locale.ROOT,
                "<FlashGame APReturn='IS_ALIVE' Port='%d' ProcessID='%d' />",
                port, m_pFlashOwvPool.getProcessId());
    }
    private String Log(FlashGameXML.FlashGameClass fg) {
        String strVerbose, strReturn;
        strVerbose = fg.getAttribute("Verbose");
        strReturn = "<FlashGame APReturn='Yes' />";
        return strReturn;
    }

    /**
     * Builds an array of sentence URLs indexed by sentence number and hands it, or for packed
     * sentences the sentence list, to the pool, answering SENTENCES_READY or SYS_ERROR. A missing,
     * non-numeric or negative index returns INVALID_COMMAND before anything loads, but after
     * teacher playback has already been stopped.
     */
    private String Preload(FlashGameXML.FlashGameClass fg) {
        ArrayList<String> arrList = new ArrayList<String>();

        String[] s = null;
        // Packed mode applies when the extension is owvs in any letter case; positions then follow
        // list order rather than each sentence's own index.
        boolean isPackedSentences = (fg.sentencesExt != null && fg.sentencesExt.equalsIgnoreCase("owvs"));
        // Stop any teacher wave that is still playing
        StopPlayTeacherWave();

        arrList.clear();
        String strPath = "";
        if(fg.sentencesUrlPrefix != null){
            strPath = fg.sentencesUrlPrefix;
        }
        // Starts at -1 so that the first packed sentence lands at slot 0 after the increment.
        int nTerm = -1;

        ArrayList<FlashGameXML.Sentence> sentences = fg.sentences;
        for (int i = 0; i < fg.sentences.size(); i++) {
            FlashGameXML.Sentence sentence = sentences.get(i);
            int startIndex, endIndex;
            if(isPackedSentences){
                nTerm++;
                startIndex = sentence.startIndex;
                endIndex = sentence.endIndex;
            }else{
                try {
                    nTerm = Integer.parseInt(sentence.strIndex);
                } catch (NumberFormatException e) {
                    return "<FlashGame APReturn='INVALID_COMMAND' />";
                }
                if (nTerm < 0) {
                    return "<FlashGame APReturn='INVALID_COMMAND' />";
                }
            }

            String strPathOnline = strPath + sentence.strOWVUrl;
            int nCurSize = arrList.size();

            // Puts each URL at slot nTerm and pads any gap with empty strings. For example, an
            // empty list and index 2 add three blanks, with nCurSize ending at 2, then set slot 2,
            // giving ["", "", url]. A repeated index overwrites the earlier URL.
            if (nCurSize == nTerm) {
                arrList.add(strPathOnline);
            } else if (nCurSize < nTerm) {
                while (nCurSize < nTerm) {
                    arrList.add("");
                    nCurSize = arrList.size() - 1;
                }
                arrList.set(nTerm, strPathOnline);

            } else {
                arrList.set(nTerm, strPathOnline);
            }
        }

        s = new String[arrList.size()];
        arrList.toArray(s);

        String strCmdResult = "<FlashGame APReturn='SENTENCES_READY' />";

        if(isPackedSentences){
            // The packed path passes the sentence list with its start and end positions; the other
            // path passes the padded URL array.
            if (!m_pFlashOwvPool.PreLoadPackedSentences(sentences, 0)) {
                strCmdResult = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' />";
            }
        }else {
            if (!m_pFlashOwvPool.PreLoadSentence(s, 0)) {
                strCmdResult = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' />";
            }
        }

        return strCmdResult;
    }

    /**
     * Retries up to 33 times, 300 ms apart, which gives about 10 seconds for the wave to arrive.
     * It then waits for the player to report state 1, with at most 50 polls of 300 ms, about 15
     * seconds, and stops playback.
     */
    private MyETCommandResult PlayTeacherWave(FlashGameXML.FlashGameClass fg) {
        MyETCommandResult cmdResult = new MyETCommandResult();

        // LineIdx and WordIdx must be integer text. A missing or non-numeric value makes parseInt
        // throw, and neither this method nor HandleCommand catches the exception.
        String linestr = fg.getAttribute("LineIdx");
        String wordstr = fg.getAttribute("WordIdx");
        String speedstr = fg.getAttribute("Speed");
        int NoData = 0;

        short[] wa = m_pFlashOwvPool.GetTeacherWaveShortArray(Integer.parseInt(linestr), Integer.parseInt(wordstr), speedstr);

        if(wa == null || wa.length == 0){
            NoData = 1;
        }

        // Retry while the teacher wave is not available yet
        if (NoData == 1) {
            // Once data arrives, the remaining iterations skip the sleep. If data never arrives,
            // the null or empty wave still goes to the player after about 33 × 300 ms.
            for (int i = 0; i < 33; i++) {
                if (NoData == 1) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }

                    wa = m_pFlashOwvPool.GetTeacherWaveShortArray(Integer.parseInt(linestr), Integer.parseInt(wordstr), speedstr);
                    if(wa == null || wa.length == 0){
                        NoData = 1;
                    }else{
                        NoData = 0;
                    }
                }
            }
        }

        m_etRecorder.PlayPCMShortArray(wa);

        boolean isPlaying = false;
        int count = 0;
        // Sleeps before each check, so at least 300 ms pass even when the player already reports
        // state 1. This runs inside the synchronized handler, so other synchronized commands wait
        // meanwhile.
        do {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.i("PlayAudioWaiting", "InterruptedException");
            }
            if(m_etRecorder.getAudioPlayerState() == 1){
                isPlaying = true;
            }
            count++;
        } while (!isPlaying && count < 50);

        Log.i("PlayAudioWaiting", "loop count = " + count);

        m_etRecorder.StopPlay();

        String strCmdResult = "<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />";
        cmdResult.strCmdResult = strCmdResult;

        return cmdResult;
    }

    /**
     * Preload also calls this before new sentences load.
     */
    private String StopPlayTeacherWave() {
        m_etRecorder.StopPlay();
        return "<FlashGame APReturn = 'PLAY_STATE' State = '0' />";
    }

    /**
     * Passes a comma-separated index list and a session id to the pool, keeps the indices the pool
     * reports for STARTREC, and reports pool failures through the activity.
     */
    private String Renew(FlashGameXML.FlashGameClass fg) {
        String strResponse = "";
        String strLogUrl = "";
        int nSessionID = 0;
        String strAPSessionID = fg.getAttribute("APSessionID");
        // A missing or unparsable APSessionID is reported as error 904 and replaced by 123.
        try {
            nSessionID = Integer.parseInt(strAPSessionID);
        } catch (NumberFormatException e) {
            if (strAPSessionID == null) {
                m_actIf.reportError(Integer.toString(904), "", "strAPSessionID is null");
            } else {
                m_actIf.reportError(Integer.toString(904), "", strAPSessionID);
            }
            nSessionID = 123;
        }

        String indexArray = fg.getAttribute("SentenceIdxArray");

        m_nArraySentenceIndices = null;
        // String.split drops trailing empty strings, so only a value made solely of commas, such
        // as ",,", gives length 0 and INVALID_COMMAND. An empty value gives one empty element and
        // still reaches the pool; a missing attribute makes split throw.
        String[] strArrayIndices = indexArray.split("[,]");
        if (strArrayIndices.length > 0) {
            strResponse = m_pFlashOwvPool.Renew(indexArray, nSessionID);

            // The pool signals this failure only in its reply text, so both substrings are
            // matched. All pool URLs, each followed by two spaces, go into the report.
            if(strResponse.contains("ErrCode='902'") && strResponse.contains("ArrayIndexOutOfBoundsException")) {
                int ret = m_pFlashOwvPool.GetLengthOWVUrl();
                if (ret > 0) {
                    for (int j = 0; j < ret; j++) {
                        strLogUrl += m_pFlashOwvPool.GetOWVUrl(j) + "  ";
                    }
                }
                String strErrMsg = "ArrayIndexOutOfBoundsException while indices = " + indexArray;
                m_actIf.reportError("902", strLogUrl, strErrMsg);
            }

            m_nArraySentenceIndices = m_pFlashOwvPool.GetRenewIndices();
        }else{
            strResponse = "<FlashGame APReturn='INVALID_COMMAND' />";
        }

        return strResponse;
    }

    /**
     * Stops playback as well as recording.
     */
    String StopRecord() {
        m_etRecorder.StopRecord();
        m_etRecorder.StopPlay();
        String strAutoRecState = "<FlashGame APReturn='AUTO_REC_STATE' State='0' />";
        return strAutoRecState;
    }

    /**
     * With permission granted, recording starts only if a RENEW has stored indices (else error
     * 901) and the teacher audio of each stored sentence has been analyzed (else error 902 with
     * the URL of the first sentence that failed).
     */
    String StartRec() {
        String strAutoRecState = "";
        if(m_actIf.checkRecordAudioPermission()) {
            m_bHasRecordAudioPerm = true;
            if (m_nArraySentenceIndices == null) {
                String strErrCode = Integer.toString(901);
                String strErrMsg = m_appContext.getString(R.string.error_msg_unable_to_determine_sentence_idx);
                m_actIf.reportError(strErrCode, "", strErrMsg);
                strAutoRecState = "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='901'  />";
                return strAutoRecState;
            }

            boolean hasAnalyzed = true;
            int i = 0;
            // Stops at the first sentence not yet analyzed; i has already moved past it, so i - 1
            // points at it. For example, indices [3, 5, 7] with 5 unanalyzed end with i = 2 and
            // problemOwvIdx 5. An empty array skips the loop and passes.
            while (hasAnalyzed && i < m_nArraySentenceIndices.length) {
                hasAnalyzed = m_pFlashOwvPool.TutorAudioHasAnalyzed(m_nArraySentenceIndices[i++]);
            }
            if (!hasAnalyzed) {
                String strErrCode = Integer.toString(902);
                String strErrMsg = m_appContext.getString(R.string.error_msg_failed_to_analyze_sentece_audio);
                int problemOwvIdx = m_nArraySentenceIndices[i - 1];
                Log.i("StartRec", "i = " + i + ", problemOwvIdx = " + problemOwvIdx);
                m_actIf.reportError(strErrCode, m_pFlashOwvPool.GetOWVUrl(problemOwvIdx), strErrMsg);
                strAutoRecState = "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='902'  />";
                return strAutoRecState;
            }

            // Set before StartRecord so that this recording uses the pause limit taken from the
            // teacher sentences.
            long maxTime = m_pFlashOwvPool.GetMaxPauaseDurationFromTuttor();
            Log.i("StartRec", "maxTime from tutor sentence = " + maxTime);
            m_etRecorder.maxPauseTime = maxTime;

            m_etRecorder.StartRecord();
            strAutoRecState = "<FlashGame APReturn='AUTO_REC_STATE' State='1' />";

        }else {
            strAutoRecState = "<FlashGame APReturn='AUTO_REC_STATE' State='1' />";
        }

        return strAutoRecState;
    }

    /**
     * If the recorder state is 0, recording starts when permission is known and the reply carries
     * zero volume. Otherwise the reply carries the current volume and auto-record state, falling
     * back to zeros when no volume is available.
     */
    String GetVolumeStatus() {
        if (m_etRecorder.getAudioRecordState() == 0) {
            if (m_bHasRecordAudioPerm) {
                m_etRecorder.StartRecord();
            }
        }else {
            RecordVolume curVolume = m_etRecorder.GetCurrentVolume();
            if (curVolume != null) {
                String strResponseString = "<FlashGame APReturn='VOLUME' Value='" + curVolume.getRecordedVolume() +
                        "' Status='" + GetAutoRecState() + "' Type='1' />";
                return strResponseString;
            }
        }

        String strResponseString = "<FlashGame APReturn='VOLUME' Value='0' Status='0' Type='1' />";
        return strResponseString;
    }

    int GetAutoRecState() {
        return m_etRecorder.GetAutoRecState();
    }

    short[] GetRecordedData() {
        return m_etRecorder.GetRecordedSamples();
    }

    int GetRecordedDataLength() {
        return m_etRecorder.GetNumOfSamples();
    }

    /**
     * Stops recording first so the buffer is final. Then, holding ASAS3Controller.lock, it
     * noise-reduces and scores the samples and caches the student wave as <sentence index>.wav,
     * e.g. 4.wav. In the score XML, & is escaped to &amp; and double quotes become single quotes,
     * so it fits HandleCommand's wrapper.
     */
    private String GetScore() {
        String xmlReturnString = "";

        m_etRecorder.StopRecord();

        byte[] b;
        MyETRecorderCache recorderCache;

        synchronized (ASAS3Controller.lock) {
            // This build flag replaces the recording with the current teacher sentence wave.
            if (BuildSetting.FakeStudentWaveUsingTeacher) {
                short[] wa = m_pFlashOwvPool.GetTeacherWaveShortArray(m_pFlashOwvPool.m_nCurrentSentence, -1, "Normal");
                m_etRecorder.FakeRecordedData(wa);
            }

            short[] shortRecordedData = m_etRecorder.GetRecordedDataShort();

            m_pFlashOwvPool.NoiseReduction(shortRecordedData, shortRecordedData.length, 0);
            xmlReturnString = m_pFlashOwvPool.GetScore(shortRecordedData, shortRecordedData.length);

            if (xmlReturnString != null) {
                xmlReturnString = xmlReturnString.replaceAll("&", "&amp;");
                xmlReturnString = xmlReturnString.replaceAll("[\"]", "'");
                Log.i("GetScore", xmlReturnString);

                int sentenceIdx = m_pFlashOwvPool.GetScoreSentenceIdx();
                String saveFile = sentenceIdx + ".wav";

                Log.i("GetScore","saveFile = " + saveFile);
                recorderCache = new MyETRecorderCache(m_appContext);
                short[] sa = m_pFlashOwvPool.GetStudentWave(-1, shortRecordedData);
                if (sa != null) {
                    // The header takes a byte count: two bytes per 16-bit sample, so 16000 samples
                    // give 32000.
                    b = m_etRecorder.getRecordWavHeader(sa.length * 2);
                    byte[] c = m_etRecorder.ShortArrayToByteArray(sa);
                    recorderCache.saveFileFromWavHeaderAndData(b, c, saveFile);

                    // Non-release builds also keep the whole recording as <current
                    // sentence>_full.wav, with the header sized from its byte length.
                    if (!BuildSetting.isRelease) {
                        saveFile = m_pFlashOwvPool.m_nCurrentSentence + "_full.wav";
                        byte[] recordedData = m_etRecorder.GetRecordedData();
                        b = m_etRecorder.getRecordWavHeader(recordedData.length);
                        recorderCache.saveFileFromWavHeaderAndData(b, recordedData, saveFile);
                    }
                }
            } else {
                Log.i("GetScore", "strResponse is null");
            }
        }

        return xmlReturnString;
    }

    /**
     * Cuts the word selected by WordIdx out of the current recording, plays it, and waits with the
     * same 300 ms polling as teacher playback. It is not synchronized, so it can run alongside a
     * synchronized command.
     */
    private MyETCommandResult PlayStudentWave(FlashGameXML.FlashGameClass fg) {
        MyETCommandResult cmdResult = new MyETCommandResult();

        String wordstr = fg.getAttribute("WordIdx");
        short[] shortRecordedData = m_etRecorder.GetRecordedDataShort();
        short[] wa = m_pFlashOwvPool.GetStudentWave(Integer.parseInt(wordstr), shortRecordedData);

        Log.i("PlayStudentWave", "studentWaveData array length = " + shortRecordedData.length + "short array length = " + wa.length);

        m_etRecorder.PlayPCMShortArray(wa);

        boolean isPlaying = false;
        int count = 0;
        do {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.i("PlayAudioWaiting", "InterruptedException");
            }
            if(m_etRecorder.getAudioPlayerState() == 1){
                isPlaying = true;
            }
            count++;
        } while (!isPlaying && count < 50);
        Log.i("PlayAudioWaiting", "loop count = " + count);

        m_etRecorder.StopPlay();

        String strCmdResult = "<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />";
        cmdResult.strCmdResult = strCmdResult;

        return cmdResult;
    }

    /**
     * Plays only while the handler is ON, after stopping recorder playback. The player's return
     * value is a delay in milliseconds that HandleCommand waits out, and a negative value means
     * failure. -19 is also reported as error 903; for example, file a.mp3 with no URL gives
     * "AudioPlayer is null. Sound file = a.mp3".
     */
    private MyETCommandResult PlaySoundEffect(FlashGameXML.FlashGameClass fg) {
        MyETCommandResult cmdResult = new MyETCommandResult();
        String strReturn = "<FlashGame APReturn='PLAY_SOUND_OK' />";

        int nTimeToRespond = 0;
        if (m_handlerState == COMMAND_HANDLER_STATE_ON) {
            String strFile = fg.getAttribute("File");
            String strUrl = fg.getAttribute("Url");
            m_etRecorder.StopPlay();
            nTimeToRespond = m_SoundEffectPlayer.PlaySoundEffect(strFile, strUrl);
            Log.i("PlaySoundEffect", "timeToRespond (millisecond) = " + nTimeToRespond);

            if (nTimeToRespond < 0) {
                if (nTimeToRespond == -19) {
                    String strErrCode = Integer.toString(903);
                    String strErrMsg = "AudioPlayer is null.";
                    if (strFile != null) {
                        strErrMsg += " Sound file = " + strFile;
                    }

                    if (strUrl != null) {
                        strErrMsg += ", sound URL = " + strUrl;
                    }

                    Log.i("CmdHandler", "PlaySoundFx err: " + strErrMsg);
                    m_actIf.reportError(strErrCode, "", strErrMsg);
                }
                strReturn = "<FlashGame APReturn='PLAY_SOUND_FAILED' />";
            }
        }

        cmdResult.strCmdResult = strReturn;
        cmdResult.nTimeToRespond = nTimeToRespond;

        return cmdResult;
    }

    private String StopSoundEffect() {
        String strReturn;
        m_SoundEffectPlayer.StopSoundEffect();
        strReturn = "<FlashGame APReturn='STOP_SOUND_OK' />";

        return strReturn;
    }

    /**
     * The upload runs in the activity, and its reply is returned unchanged.
     */
    private String UploadSudentAudio(FlashGameXML.FlashGameClass fg) {
        String strResponse;
        String serverURL = fg.getAttribute("URL");
        String waveNamePrefix = fg.getAttribute("FilePrefix");
        String sentenceIdxArray= fg.getAttribute("SentenceIdxArray");
        strResponse = m_actIf.UploadStudentAudioSocket(serverURL, waveNamePrefix, sentenceIdxArray);
        return strResponse;
    }

    /**
     * Maps the pool's clear result to a YES or NO reply.
     */
    private String ClearOWVPool() {
        String strResponse;
        Boolean bClearRet = m_pFlashOwvPool.ClearOWVPool();
        if(bClearRet)
            strResponse = "<FlashGame APReturn='YES' />";
        else
            strResponse = "<FlashGame APReturn='NO' />";

        return strResponse;
    }

    /**
     * Sets PAUSED first so new HandleCommand calls block, then stops playback, releases the audio
     * recorder and stops any sound effect. Resume lets blocked calls continue within about a
     * second.
     */
    public void Pause() {
        m_handlerState = COMMAND_HANDLER_STATE_PAUSED;
        m_etRecorder.StopPlay();
        m_etRecorder.ReleaseAudioRec();
        m_SoundEffectPlayer.StopSoundEffect();
    }

    /**
     * Only the state changes: HandleCommand then returns empty results, and a later Resume would
     * set ON again.
     */
    public void Stop() {
        m_handlerState = COMMAND_HANDLER_STATE_STOPPED;
    }

    public void StopSoundFx() {
        m_SoundEffectPlayer.StopSoundEffect();
    }

    public void InterruptRecord() {
        m_etRecorder.StopRecord();
    }

    public void Resume() {
        m_handlerState = COMMAND_HANDLER_STATE_ON;
    }

    /**
     * These three methods pass straight through to the recorder's playback controls.
     */
    public void PauseAudioPlay() {
        m_etRecorder.PausePlay();
    }

    public void ResumeAudioPlay() {
        m_etRecorder.ResumePlay();
    }

    public void PlayPauseAudioPlayback() {
        m_etRecorder.PlayOrPause();
    }

    /**
     * Defaults to 0. In non-release builds with a context set, the int stored under audio_source
     * in the private audio_source preferences replaces it.
     */
    private int GetAudioSource() {
        int nAudioSource = 0;
        if (!BuildSetting.isRelease && m_appContext != null) {
            SharedPreferences settings = m_appContext.getSharedPreferences("audio_source", Context.MODE_PRIVATE);
            nAudioSource = settings.getInt("audio_source", 0);
        }
        Log.i("GetAudioSource", "mode = " + nAudioSource);

        return nAudioSource;
    }

    /**
     * Maps the pool's deletion result to an OK or FAIL reply.
     */
    private String DeleteCacheFile() {
        String strResponse;

        if(m_pFlashOwvPool.DeleteCacheFile()) {
            strResponse = "<FlashGame APReturn='DEL_CACHED_DATA_OK' />";
        }else {
            strResponse = "<FlashGame APReturn='DEL_CACHED_DATA_FAIL' />";
        }

        return strResponse;
    }

    /**
     * Hands the unwrapped reply to the activity; responseStr is null after an empty command or
     * when stopped. Always returns 0.
     */
    public int resultCallback(  MyETCommandResult etResult )
    {
        m_actIf.myetProtocolCallback( etResult.responseStr );

        return 0;
    }
}

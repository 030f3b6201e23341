package com.valbelia.audio;

import android.util.Log;

import com.valbelia.asas.ASASUtil;
import com.valbelia.utils.MyETTime;

public class RecordingStateMachine {
    private enum RECORDING_EXCEPTION {
        /*
         MyET 녹음시작한 이후 너무 오래 기다림. 또는 말을 하지 않음
         */
        NO_START_TAG_FOR_5_SEC,       // 5초 지나도 tag 가 들어오지 않음
        OVER_RECORD_TIME,         // 녹음 진행 최대 시간 넘어섬
    }
    public enum RECORDING_STATE {
        NONE, WAITING, RECORDING, RECORD_WAITING, STOP, STOP_EXCEED_LIMIT
    }

    public static int MAX_START_SLIENCE_TIME = 5000;
    public static int MAX_RECORDING_TIME = 10000;

    RECORDING_STATE state;
    long startTime = 0;
    long recordStartTime = 0;

    long recordWaitingStart = 0;
    Boolean recordingSuccess = true;
    public static int  MaxStartingTime   = 5300;
    public static int MaxRecordLength = 10000; // 녹음 최대 길이 (ms)
    public int maxSlientTime = 500;
    ASASUtil.EPLevel sensitiveLevel = ASASUtil.EPLevel.medium_sense;
    public RecordingStateMachine() {
    }

    public ASASUtil.EPLevel getSensitiveLevel() {
        return sensitiveLevel;
    }

    /**
     * Must be called before each recording; it resets the success flag and timers and arms the
     * WAITING state.
     */
    public void initialize() {
        recordingSuccess = true;
        startTime = now();
        state = RECORDING_STATE.WAITING;
        recordWaitingStart = 0;
        recordStartTime = 0;
    }
    public void setPauseTime( double t )
    {
        // Seconds to milliseconds, truncated: 0.75 becomes 750.
        maxSlientTime = (int)(t*1000);
        Log.i( "RecordingStateMachine", maxSlientTime+" "+t);
    }
    public Boolean isSuccess() {
        return recordingSuccess;
    }

    public RECORDING_STATE getState() {
        return state;
    }

    public Boolean isRecording() {
        return state == RECORDING_STATE.RECORDING || state == RECORDING_STATE.RECORD_WAITING;
    }
    public Boolean isStop() {
        return state == RECORDING_STATE.STOP || state == RECORDING_STATE.STOP_EXCEED_LIMIT;
    }
    /*
        audio pcm 을 입력으로 받을 때 ASAS Util 로 EPTag 를 얻어내면 해당 tag 에 의해서 다음 state 가 결정 됨.
     */
    public RECORDING_STATE updateStateWithEPTag(ASASUtil.EPTag tag) {
        // RECORD_WAITING, STOP_EXCEED_LIMIT and a null state (before initialize()) all fall
        // through and return NONE.
        RECORDING_STATE returnState = RECORDING_STATE.NONE;
        // 루틴 타기 전 상태
        if ( state == RECORDING_STATE.WAITING ) {

            // begin tag
            if ( tag == ASASUtil.EPTag.utt_begin ) {
                startRecording();
            } else {
                // No speech for MaxStartingTime since initialize(): the take stops and the level
                // becomes more sensitive.
                if ( tag == ASASUtil.EPTag.none && now() - startTime > MaxStartingTime ) {
                    stopRecordingWithException(RECORDING_EXCEPTION.NO_START_TAG_FOR_5_SEC);
                }
            }
            // Returns WAITING even when utt_begin just moved the state to RECORDING.
            returnState = RECORDING_STATE.WAITING;
            // ignore...
        }
        // 발화 중. tag 받아서 반복 검사
        else if ( state == RECORDING_STATE.RECORDING ) {
            if ( tag == ASASUtil.EPTag.utt_end ) {
                stopRecoding();
                // Returns RECORDING although state is now STOP; callers see STOP only on the next
                // update.
                returnState = RECORDING_STATE.RECORDING;
            }
            else {
                // 최대 10초 까지만 녹음하라
                long curTime = now();
                // Elapsed time is measured from utt_begin, not from initialize(), and only checked
                // when a tag arrives, so the stop can come later than MaxRecordLength if tags stop
                // coming.
                if ( curTime - recordStartTime > MaxRecordLength ) {
                    stopRecordingWithException(RECORDING_EXCEPTION.OVER_RECORD_TIME );
                    returnState = RECORDING_STATE.STOP_EXCEED_LIMIT;
                }
            }
        }
        // 녹음 やめ
        else if ( state == RECORDING_STATE.STOP ) {
            returnState = RECORDING_STATE.STOP;
        }
        return returnState;
    }

    private long now() {
        return MyETTime.now();
    }

    private void startRecording() {
        recordStartTime = now();
        state = RECORDING_STATE.RECORDING;
    }

    /*
        Exception 넘은 상태에서 녹음 stop 함수
     */
    private void stopRecordingWithException( RECORDING_EXCEPTION exception ) {
        recordingSuccess = false;
        state = RECORDING_STATE.STOP_EXCEED_LIMIT;
        if ( exception == RECORDING_EXCEPTION.NO_START_TAG_FOR_5_SEC ) {
            // The enum level is shared state, so the change persists across later recordings and
            // other machines using the same constant.
            sensitiveLevel.increaseLevel();
            Log.d("REC_STATE_Machine", "Exception : NO_START_TAG_FOR_5_SEC");
        }
        else if ( exception == RECORDING_EXCEPTION.OVER_RECORD_TIME ) {
            sensitiveLevel.decreaseLevel();
            Log.d("REC_STATE_Machine", "Exception : OVER_RECORD_TIME");
        }
    }

    /*
    녹음 정상적인 종료
     */
    private void stopRecoding() {
        state = RECORDING_STATE.STOP;
    }
}

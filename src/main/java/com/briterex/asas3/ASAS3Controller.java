/*
 * Wraps the native ASAS3Engine calls for starting the engine, aligning tutor audio, grading
 * student audio and processing sample buffers, and keeps each call's outputs in public fields.
 * Most wrappers first run cleanVars, which resets those fields to sentinels, then store the
 * returned array and return nRetVal, so callers must read the fields before the next clearing
 * call. GetScoreSentenceIdx parses the bytes that StudentGrade leaves in strScoreResult.
 */
package com.briterex.asas3;

import android.util.Log;

import com.briterex.myet8.MyETSetting;

import java.nio.charset.StandardCharsets;

public class ASAS3Controller {

	public static Object lock=new Object();

	public static Object renew_lock=new Object();
	
	/**
	 * Taken from MyETSetting when the controller is built; ASASInitialize falls back to it when
	 * passed null.
	 */
	private String storagePath=MyETSetting.storagePath;
	
	public byte[] strScoreResult;
	public byte[] cbAlignResult;
	public short[] saOutShortArray;
	public int nOutNum;
	
	public int nPlayStart;
	public int nPlayEnd;
	public int nRetVal;
	public int nMatchedIndex;
	
	public String ASAS3LibVersion(){
		cleanVars();
		return ASAS3Engine.ASAS3LibVersion();
	}
	
	public int GetProcessID(){
		cleanVars();
		return ASAS3Engine.GetProcessID();
	}
	
	public int ASASInitialize(String storagePath){
		if(storagePath==null){
			storagePath=this.storagePath;
		}
		
		cleanVars();
		return ASAS3Engine.ASASInitialize(storagePath);
	}

	public int ASASLoadModelFile(String strModelPath, int iModelType){
		return ASAS3Engine.ASASLoadModelFile(strModelPath, iModelType);
	}

	// 2.tutor
	public int TutorLoadAndAlign(int nSentenceIdx, String strOwvPath){
		cleanVars();
		return ASAS3Engine.TutorLoadAndAlign(nSentenceIdx, strOwvPath);
	}
	
	public int TutorGetAlignResult(int nSentenceIdx, int nType){
		cleanVars();
		// The int result is read from nRetVal after the native call; unless that call writes
		// nRetVal through the passed controller, the caller gets the -99 set by cleanVars.
		cbAlignResult=ASAS3Engine.TutorGetAlignResult(this,nSentenceIdx, nType);
		return nRetVal;
	}
	
	public int TutorResetAudios(){
		cleanVars();
		return ASAS3Engine.TutorResetAudios();
	}
	
	public int TutorGetAudioSamples(int nSentenceIdx){
		cleanVars();
		saOutShortArray=ASAS3Engine.TutorGetAudioSamples(this,nSentenceIdx);
		return nRetVal;
	}
	
	public int TutorGetWordPositionInUtternace(int nSentenceIdx, int nWordIdx){
		return ASAS3Engine.TutorGetWordPositionInUtternace(this, nSentenceIdx, nWordIdx);
	}
	
	public boolean TutorAudioHasAnalyzed(int nSentenceIdx){
		return ASAS3Engine.TutorAudioHasAnalyzed(nSentenceIdx);
	}

	// 2.Student
	public int StudentResetPossibleSentence(){
		cleanVars();
		return ASAS3Engine.StudentResetPossibleSentence();
	}

	public int StudentAddPossibleSentence(int nSentenceParaIdx){
		cleanVars();
		return ASAS3Engine.StudentAddPossibleSentence(nSentenceParaIdx);
	}

	public int StudentGrade(short[] szInputAudioBuf, int nBufLength){
		cleanVars();
		strScoreResult=ASAS3Engine.StudentGrade(this,szInputAudioBuf, nBufLength);
		
		return nRetVal;
		
	}
	
	/**
	 * There is no cleanVars here, so strScoreResult and the other outputs of the last StudentGrade
	 * stay readable across this call.
	 */
	public int StudentGetWordPositionInUtternace(int nWordIdx){
		return ASAS3Engine.StudentGetWordPositionInUtternace(this,nWordIdx);
	}

	// 2.aux
	public int GetMaxPauaseDurationFromTuttor(){
		return ASAS3Engine.GetMaxPauaseDurationFromTuttor();
	}

	public short[] AdjustAudioSpeed(short szInputAudioBuf[], int nSamplingRate){
		cleanVars();
		saOutShortArray=ASAS3Engine.AdjustAudioSpeed(this,szInputAudioBuf, nSamplingRate);
		return saOutShortArray;
	}

	public void NoiseReduction(short szInputAudioBuf[], int nBufLength, int nNormalTemplates){
		cleanVars();
		saOutShortArray=ASAS3Engine.NoiseReduction(this, szInputAudioBuf, nBufLength, nNormalTemplates);
		if(saOutShortArray==null){
			// No output: the caller's buffer stays as it was.
			Log.e("NoiseReduction", "saOutShortArray = null");
			return;
		}
		// Copies nBufLength samples back over the caller's buffer, so the result lands in place;
		// both arrays must hold at least nBufLength samples or arraycopy throws.
		System.arraycopy(saOutShortArray, 0, szInputAudioBuf, 0, nBufLength);
	}
	
	// Resets the output fields that the native engine fills in during a call
	void cleanVars(){
		cbAlignResult=null;
		saOutShortArray=null;
		nOutNum=-1;
		nPlayStart=-1;
		nPlayEnd=-1;
		nMatchedIndex=-1;
		strScoreResult=null;
		nRetVal=-99;
	}

	// other helper functions
	public int GetScoreSentenceIdx() {
		String szSentenceIndexStr;
		int nSentenceIdx = -1;
		if (strScoreResult != null) {
			String rawXML = new String(strScoreResult, StandardCharsets.UTF_8);
			// For bytes containing SentenceIdx='3' this points just past the opening quote, the
			// substring is cut at the next quote, and 3 is parsed; with no closing quote,
			// substring(0, -1) throws StringIndexOutOfBoundsException, which is not caught.
			int p1 = rawXML.indexOf("SentenceIdx='") + "SentenceIdx='".length();
			szSentenceIndexStr = rawXML.substring(p1);
			int p2 = szSentenceIndexStr.indexOf("'");
			szSentenceIndexStr = szSentenceIndexStr.substring(0, p2);
			try {
				nSentenceIdx = Integer.parseInt(szSentenceIndexStr);
			}
			catch (NumberFormatException e) {
				Log.e("GetScoreSentenceIdx", "cannot parse sentence idx");
			}
		}

		return nSentenceIdx;
	}
}

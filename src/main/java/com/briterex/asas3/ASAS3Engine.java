/*
 * Declares the native entry points of the scoring engine as static methods, bound after the static
 * block loads four shared libraries.
 */
package com.briterex.asas3;

public class ASAS3Engine {

	static { 
		// Runs once when the class is first initialized and loads the libraries in this order; if
		// one cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class fails
		// to initialize.
		System.loadLibrary("iconv");
		System.loadLibrary("lame");
		System.loadLibrary("ASAS");
		System.loadLibrary("ASAS3Bridge");
	}

	public static native String ASAS3LibVersion();
	
	public static native int GetProcessID();
	
	public static native int ASASInitialize(String storagePath);

	public static native int ASASLoadModelFile(String modelPath, int modelType);

	// 2.Tutor

	public static native int TutorLoadAndAlign(int nSentenceIdx, String strOwvPath);

	/**
	 * Methods with a controller parameter receive the calling ASAS3Controller, whose nRetVal field
	 * the controller reads back once the call returns.
	 */
	public static native byte[] TutorGetAlignResult(ASAS3Controller controller, int nSentenceIdx, int nType);

	public static native int TutorResetAudios();
	
	public static native short[] TutorGetAudioSamples(ASAS3Controller savedController, int nSentenceIdx);

	public static native int TutorGetWordPositionInUtternace(ASAS3Controller controller, int nSentenceIdx, int nWordIdx);

	public static native boolean TutorAudioHasAnalyzed(int nSentenceIdx);

	// 2.Student

	public static native int StudentResetPossibleSentence();

	public static native int StudentAddPossibleSentence(int nSentenceParaIdx);

	public static native byte[] StudentGrade(ASAS3Controller savedController, short[] szInputAudioBuf, int nBufLength);

	public static native int StudentGetWordPositionInUtternace(ASAS3Controller controller, int nWordIdx);

	// 2.aux

	public static native int GetMaxPauaseDurationFromTuttor();

	public static native short[] AdjustAudioSpeed(ASAS3Controller savedController, short szInputAudioBuf[], int nSamplingRate);

	public static native short[] NoiseReduction(ASAS3Controller savedController, short szInputAudioBuf[], int nBufSizeInShort, int nNormalTemplates);

}

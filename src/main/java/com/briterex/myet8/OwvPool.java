/*
 * Manages a cache of teacher audio files for a lesson and feeds them to an ASAS3Controller for
 * alignment, playback and grading of student recordings. A preload method downloads one file per
 * sentence, or packed files that are then split into per-sentence files, into the owv subfolder of
 * the cache directory. It records each slot's local path in m_strArrayDownloadedFiles and skips
 * the download when the URLs name the lesson the pool already holds. Renew then aligns the chosen
 * sentences and stores their indices, which GetScore offers to the grader, while
 * GetTeacherWaveShortArray and GetStudentWave cut whole utterances or single words out of aligned
 * audio. setCacheDirectory must be called before preloading, and Renew and the teacher-wave read
 * hold ASAS3Controller.renew_lock around the shared controller.
 */
package com.briterex.myet8;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.briterex.asas3.ASAS3Controller;
import com.briterex.asas3.ModelManager;
import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.utils.MyETTime;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OwvPool {

	/**
	 * Process ID reported by the controller at construction and returned unchanged by
	 * getProcessId.
	 */
	private int m_process_id = 0;
	String[] m_strArrayWebOWVUrls;
	/**
	 * Local cache path for each sentence slot, indexed by sentence number. It is null until a
	 * preload runs, and a slot stays null when nothing was stored for it.
	 */
	String[] m_strArrayDownloadedFiles;
	/**
	 * Number of sentence slots in the current pool; GetTeacherWaveShortArray rejects indices at or
	 * above it.
	 */
	public int m_nNumSentences = 0;
	private Context m_appContext;
	private String m_strCacheDirectory;
	private ASAS3Controller m_asas3;
	/**
	 * Sentence indices parsed by the last Renew. GetScore offers each of them to the grader, so
	 * Renew must run before it.
	 */
	private int[] m_naSentenceIndicies;
	/**
	 * Together with m_strCurrentLesson_minus2 this forms the lesson key: the path segment at index
	 * 1 and the second-to-last segment of the first URL. ClearOWVPool empties both, which forces
	 * the next preload to download again.
	 */
	String m_strCurrentLesson1 = "";
	String m_strCurrentLesson_minus2 = "";
	public static final String OWV_DIR_NAME = "owv";
	public static final String OWV_DIR = OWV_DIR_NAME + "/";
	private static final boolean USE_ASAS3 = true;
    /**
     * Sentence used when a negative index is passed for teacher audio. A fresh preload sets it to
     * -1, and Renew sets it to the first index it is given.
     */
    int m_nCurrentSentence = 0;

 	public int getProcessId() {
		return m_process_id;
	}

	/**
	 * Initializes the controller with the app data directory and loads every model file the
	 * ModelManager lists; each load result is only logged.
	 */
	public OwvPool() {

		m_asas3 = new ASAS3Controller();
		m_process_id = m_asas3.GetProcessID();
		final String TAG = "OwvPool";
		Log.i(TAG, "a ver = " + m_asas3.ASAS3LibVersion());

		ModelManager modelManager = ModelManager.GetInstance();
		m_asas3.ASASInitialize(modelManager.GetAppDataDirectory() + "/");
		ModelManager.ModelFileType[] modelFileTypes = modelManager.GetModelFileTypes();
		HashMap<ModelManager.ModelFileType, String> modelFilePaths = modelManager.GetModelFilePaths();

		// Pairs the idx-th entry of the type array with its path in the map, running once per map
		// entry.
		for (int idx = 0; idx < modelFilePaths.size(); idx++) {
			int LoadResult = m_asas3.ASASLoadModelFile(modelFilePaths.get(modelFileTypes[idx]), modelFileTypes[idx].getValue());
			Log.i(TAG, "load model type = " + modelFileTypes[idx] + "LoadResult = " + LoadResult);
		}

		m_strArrayDownloadedFiles = null;

	}

	public void setAppContext(Context context) {
		m_appContext = context;
	}

	public void setCacheDirectory(String strCacheDirectory) {
		m_strCacheDirectory = strCacheDirectory;
	}
	
	/**
	 * Downloads one teacher file per URL and records its local path per slot. It returns false
	 * only when the downloads exceed the timeout, after which the pool is cleared; an empty URL
	 * array returns true without changing the pool.
	 */
	public boolean PreLoadSentence(String[] strArrayUrls, int n) {
		m_strArrayWebOWVUrls = strArrayUrls;
		Boolean bSuc = true;
		if (strArrayUrls.length > 0) {
			Uri strUri = Uri.parse(strArrayUrls[0]);
			
			List<String> parsed = strUri.getPathSegments();
			String strCurrentLesson1 = "";
			String strCurrentLesson_minus2 = "";
			// Example: a path /owv/L12/s1.owv has segments [owv, L12, s1.owv], which gives L12 for
			// both parts of the key. With fewer than two segments the key stays empty, so the pool
			// is always refreshed.
			if (parsed.size() >= 2) {
				strCurrentLesson1 = parsed.get(1); 
				strCurrentLesson_minus2 = parsed.get(parsed.size() - 2);
			}
			
			if ((strCurrentLesson1.length() > 0) && strCurrentLesson1.equals(m_strCurrentLesson1) && strCurrentLesson_minus2.equals(m_strCurrentLesson_minus2)) {
				// listModel 與現在Pool的一樣，不需要再下載一次
			}
			else {
				ClearOWVPool();
				// No sentence is current until Renew names one.
				m_nCurrentSentence = -1;

				m_strCurrentLesson1 = strCurrentLesson1;
				m_strCurrentLesson_minus2 = strCurrentLesson_minus2;
				
				MyETHTTPLoader[] hl = null;
				m_nNumSentences = m_strArrayWebOWVUrls.length;
				m_strArrayDownloadedFiles = new String[m_nNumSentences];
				hl = new MyETHTTPLoader[m_nNumSentences];
				String strOWVFileName = null;
				for (int idx = 0; idx < m_nNumSentences; idx++) {
					if (m_strArrayWebOWVUrls[idx].equals("")) {
						// empty entry reuses the previous file name
					} else {
						// Cached name built from the last two path segments and prefixed with the
						// cache's owv folder.
						strOWVFileName = InStorageFileNameFromUri(Uri.parse(Uri.encode(m_strArrayWebOWVUrls[idx], ":/")));
						strOWVFileName = m_strCacheDirectory + '/' +  OWV_DIR + strOWVFileName;
						String urlStr = m_strArrayWebOWVUrls[idx];
		                Log.d("PRELOAD", "urlStr = " + urlStr); 
						
						// The loader gets the folder and the bare file name separately; together
						// they match the path stored for this slot.
						hl[idx] = new MyETHTTPLoader(urlStr, m_strCacheDirectory + '/' + OWV_DIR, InStorageFileNameFromUri(Uri.parse(Uri.encode(urlStr, ":/"))), "audio/owv");
						hl[idx].start();
					}
					m_strArrayDownloadedFiles[idx] = strOWVFileName;
				}
				long timeout = 50000; // in milliseconds
				Boolean bStop = false;
				long starttime = MyETTime.now();
				// Polls every 100 ms for up to 50 seconds until every started loader reports
				// progress 100. Slots without a loader hold null and are skipped.
				while (!bStop && MyETTime.now() - starttime < timeout) {
					bStop = true;
					for (int i = 0; i < m_nNumSentences; i++) {
						if(hl[i] != null && hl[i].progress() != 100) {
							bStop = false;
						}
					}
					try { Thread.sleep(100); } catch (InterruptedException e) { Log.e("owvprel", "InterruptedException"); };
				}
				// On timeout every loader is stopped and the pool is cleared, which also resets
				// the lesson key.
				if (bStop == false) {
					Log.e("PRELOAD", "Stop by timeout ");
					for (int i = 0; i < m_nNumSentences; i++) {
						if (hl[i] != null) {
							hl[i].stopDownload();
						}
					}
					bSuc = false;
					ClearOWVPool();
				}
			}
		}
		return bSuc;
	}

	/**
	 * Works like PreLoadSentence, but each list entry's URL names a packed file that holds several
	 * sentences, and ProcessOwvsFile splits it once downloaded. Returns false when the first URL
	 * is not valid or the downloads time out.
	 */
	public boolean PreLoadPackedSentences(ArrayList<FlashGameXML.Sentence> list, int n) {
		Boolean bSuc = true;
		if (list.size() > 0) {
			if (URLUtil.isValidUrl(list.get(0).strOWVUrl) == false) {
				bSuc = false;
			} else {
				Uri strUri = Uri.parse(list.get(0).strOWVUrl);
				List<String> parsed = strUri.getPathSegments();
				String strCurrentLesson1 = "";
				String strCurrentLesson_minus2 = "";

				if (parsed.size() >= 2) {
					strCurrentLesson1 = parsed.get(1); 
					strCurrentLesson_minus2 = parsed.get(parsed.size() - 2);
				}
				if ((strCurrentLesson1.length() > 0) && strCurrentLesson1.equals(m_strCurrentLesson1) && strCurrentLesson_minus2.equals(m_strCurrentLesson_minus2)) {
					// listModel 與現在Pool的一樣，不需要再下載一次
				}
				else {
					ClearOWVPool();
					m_nCurrentSentence = -1;
					m_strCurrentLesson1 = strCurrentLesson1;
					m_strCurrentLesson_minus2 = strCurrentLesson_minus2;

					// One slot per sentence across all entries: entries spanning 0..4 and 5..7
					// give 5 + 3 = 8 slots.
					m_nNumSentences = 0;

					for (int idx = 0; idx < list.size(); idx++) {
						FlashGameXML.Sentence sentence = list.get(idx);
						m_nNumSentences += (sentence.endIndex - sentence.startIndex + 1);
					}
					m_strArrayDownloadedFiles = new String[m_nNumSentences];

					MyETHTTPLoader[] hl = new MyETHTTPLoader[list.size()];

					String strOWVFileName = null;
					// Holds one URL per list entry, not per sentence. Entries without a URL stay
					// null and are skipped when unpacking.
					m_strArrayWebOWVUrls = new String[list.size()];
					for (int idx = 0; idx < list.size(); idx++) {
						if (list.get(idx).strOWVUrl == null) {
							// no url for this entry
						} else if (list.get(idx).strOWVUrl.equals("")) {
							// no url for this entry
						} else {
							strOWVFileName = InStorageFileNameFromUri(Uri.parse(Uri.encode(list.get(idx).strOWVUrl, ":/")));
							
							String urlStr = list.get(idx).strOWVUrl;
			                Log.d("PRELOAD", "urlStr = " + urlStr); 

							// Saved under the plain cached name, which ProcessOwvsFile rebuilds
							// from the same URL to find the file.
							hl[idx] = new MyETHTTPLoader(urlStr, m_strCacheDirectory + '/' + OWV_DIR, strOWVFileName, null);
							Log.i("owvpool", "loader " + idx + " start");
							hl[idx].start();
							m_strArrayWebOWVUrls[idx] = urlStr;
						}
					}
					long timeout = 50000; // in milliseconds
					Boolean bStop = false;
					long starttime = MyETTime.now();
					while (!bStop && MyETTime.now() - starttime < timeout) {
						bStop = true;
						for (int i = 0; i < list.size(); i++) {
							if(hl[i] != null && hl[i].progress() != 100) {
								bStop = false;
							}
						}
						try { Thread.sleep(100); } catch (InterruptedException e) { Log.e("owvprel", "InterruptedException"); };
					}
					if (bStop == false) {
						Log.e("PRELOAD", "Stop by timeout ");
						for (int i = 0; i < list.size(); i++) {
							if (hl[i] != null) {
								hl[i].stopDownload();
							}
						}
						bSuc = false;
						ClearOWVPool();
					} else {
						// Unpacking runs only after every download has completed. Any slot that no
						// slice fills stays null, and so does every slot of an entry without a URL.
						for (int idx = 0; idx < list.size(); idx++) {
							// Split each owvs files into several owv files.
							if (m_strArrayWebOWVUrls[idx] != null) {
								ProcessOwvsFile(list.get(idx));
							}
						}
					}
				}
			}
		}
		return bSuc;
	}

	/**
	 * Removes files other than mp3 and owv from the owv and soundfx subfolders of the cache; the
	 * value returned comes from the soundfx pass.
	 */
	public boolean DeleteCacheFile() {
		boolean bSuc = true;
		bSuc = DeleteAudioFiles(m_strCacheDirectory + '/' + OWV_DIR);
        bSuc = DeleteAudioFiles(m_strCacheDirectory + "/soundfx");
        return bSuc;
	}

	/**
	 * Deletes every file in the directory except names ending in "mp3" or "owv". A file name
	 * shorter than 3 characters makes substring throw. A missing directory has nothing to delete.
	 */
	boolean DeleteAudioFiles(String strDirPath) {
		// Specify a directory.
		File f = new File(strDirPath);

		// Get the files in the dir and iterate.
		File[] files = f.listFiles();
		if (files == null) {
			return true;
		}

		for (int i = 0; i < files.length; i++) {
			String fName = files[i].getName();
			Log.i("DeleteAudioFiles", "fName = " + fName);
			String fExt = fName.substring(fName.length() - 3);
			if (fExt.equals("mp3") || fExt.equals("owv")) {
				//mp3 or owv file do not delete.
			} else {
				files[i].delete();
			}
		}
		return true;
	}
	
	/**
	 * Last path segment with special characters replaced, so .../pack.owvs gives pack-owvs.
	 */
	String OwvsPackFileNameFromUri(Uri strUri) {
	    
	    String strPureFileName = strUri.getLastPathSegment();
	    String strParameterReplaced = ReplaceSpecialCharInFileName(strPureFileName);
	    return strParameterReplaced;
		
	}
	
	/**
	 * Joins the last two path segments and replaces special characters, so /a/L12/s1.owvs gives
	 * L12s1-owvs, which ProcessOwvsFile later recognizes by its -owvs part. A single-segment path
	 * uses that segment alone, and the path must have at least one segment.
	 */
	String InStorageFileNameFromUri(Uri strUri) {
	    
	    String strPureFileName = "";
	    List<String> parsed = strUri.getPathSegments();

	    if (parsed.size() > 1) {
	        strPureFileName = parsed.get(parsed.size() - 2) + parsed.get(parsed.size() - 1);
	    } else { // Local storage file
	    	
	        strPureFileName = parsed.get(0);
	        Log.i("InStorageFileName", "one path segment: " + strPureFileName);
	    }
	    String strParameterReplaced = ReplaceSpecialCharInFileName(strPureFileName);
	    return strParameterReplaced;
		
	}

	String ReplaceSpecialCharInFileName(String strName) {
		// Included specila characters are..
		// white spaces ( ), special characters. \/:*?"<>|.,
		// and spaces
		if (strName == null) return null;
	    // Example: "my file.owv" becomes "my-file-owv", since the dot is replaced as well.
	    return strName.replaceAll("[\\\\\\/:*?\"<>|\\., ]", "-");
	}

	/**
	 * Empties the lesson key so the next preload downloads again, deletes the regular files in the
	 * owv folder and resets the controller's tutor audio. The reset happens only when that folder
	 * exists, and slot paths and counts are left as they were.
	 */
	public Boolean ClearOWVPool() {
		m_strCurrentLesson1 = "";
		m_strCurrentLesson_minus2 = "";
		
		// Specify a directory.
		String strPath = m_strCacheDirectory + '/' + OWV_DIR;
		File dirFile = new File(strPath);
		 
        if (dirFile.isDirectory()) {

            // Get the files in the dir and iterate.
            File[] files = dirFile.listFiles();

            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];

                if (file.isFile()) {
                    file.delete();
                }
            }
            m_asas3.TutorResetAudios();
        }

		return true;
	}

	public byte[] GetTeacherWave(int idx, int wordIndex, String strSpeed){
		if (idx >= m_nNumSentences) {
			String strAlert = "Sentenceindex too large!";
			ErrorAlertDialog.showAlert(m_appContext, strAlert);
		}
		byte[] byaRet = null;
		
		return byaRet;
		
	}
	
	//wa=short[]
	 public short[] GetTeacherWaveShortArray (int idx, int wordIndex, String strSpeed)
	 {
		    // Returns the teacher samples for a sentence or for one word of it. It returns null
		    // when the index is too large, when no sentence is current, or when the controller
		    // cannot supply samples.
		    short[] saRet = null;
			if (idx >= m_nNumSentences) {
				String strAlert = "Sentenceindex too large!";
				ErrorAlertDialog.showAlert(m_appContext, strAlert);
				return saRet;
			} else if (idx <= -1) {
                // A negative index means the current sentence, which Renew sets from the first
                // index it is given; there is none before the first Renew.
                idx = m_nCurrentSentence;
                if (idx < 0) {
                    return saRet;
                }
            }

            // Loading, aligning and reading samples share controller state with Renew, so they run
            // under the same lock.
            synchronized (ASAS3Controller.renew_lock) {
                int LoadAndAlignResult = m_asas3.TutorLoadAndAlign(idx, m_strArrayDownloadedFiles[idx]);
                // A failed load and align is only logged; the sample request below decides whether
                // anything is returned.
                if (LoadAndAlignResult != 0) {
                    Log.e("GetTeacherWave", "Exception");
                }

                int nResult = m_asas3.TutorGetAudioSamples(idx);
                if (nResult == 0) {
                    if (wordIndex == -1) {
                        if (strSpeed != null) {
                            if (strSpeed.equals("Slow")) {
                                // For Slow, a copy of the output is passed to AdjustAudioSpeed,
                                // and the result is then copied from saOutShortArray. Any other
                                // speed returns the whole utterance as produced.
                                short[] saShort = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);

                                m_asas3.AdjustAudioSpeed(saShort, m_asas3.nOutNum);
                                saRet = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                            } else {
                                saRet = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                            }
                        } else {
                            saRet = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
                        }
		        	} else {
						m_asas3.TutorGetWordPositionInUtternace(idx, wordIndex);
						int playSeg_start = m_asas3.nPlayStart;
						int playSeg_end = m_asas3.nPlayEnd;
						Log.i("WordPositionInUtt", "idx = " + wordIndex + ", start = " + playSeg_start + ", end = " + playSeg_end + ", outNum = " +m_asas3.nOutNum);
						// The word segment is used only when it starts after sample 0, is
						// non-empty and ends before the last sample; otherwise the whole utterance
						// is returned. Example: start 1000 and end 1999 in 48000 samples copies
						// 1000 samples.
						if (	playSeg_start > 0 
							&&	playSeg_end > playSeg_start 
							&&	playSeg_end + 1 < m_asas3.nOutNum) {
							saRet = Arrays.copyOfRange(m_asas3.saOutShortArray, playSeg_start, playSeg_end + 1);
						} else {
							saRet = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
						}
		        	}
	        	}
		        return saRet;
            }
	}

	 //wa=short[]
	 public short[] GetStudentWave(int wordIndex, short[] saWave){
		 // A word index of -1 returns the passed array itself. Otherwise it returns the span
		 // nPlayStart..nPlayEnd, inclusive, that the controller found for that word, or an empty
		 // array when that lookup fails.
		 short[] saRet = new short[0];
		if (wordIndex != -1) {
			int nResult = m_asas3.StudentGetWordPositionInUtternace(wordIndex);
			if (nResult == 0) {
				saRet = Arrays.copyOfRange(saWave, m_asas3.nPlayStart, m_asas3.nPlayEnd + 1);
			}
		} else {
			saRet = saWave;
		}
		 return saRet;
	 }
	 	
	
	// strSenIdx is a comma-separated list of sentence indices
	public String Renew(String strSenIdx, int nLanguageID) {
		// Parses the indices, aligns each sentence's cached file and returns an XML reply. A
		// success carries the alignment text; ErrCode 905 means no pool or a negative index, and
		// 902 means the index is too large, the slot is empty, the file is missing, or loading or
		// alignment failed. Example: "3,5" stores {3,5} and makes 3 current.
		final String TAG = "OPRenew";

		String strReturn = "<FlashGame APReturn='INVALID_COMMAND' />";
		
		// An empty input still yields one empty element, which does not parse: INVALID_COMMAND.
		String strArrayIdx[] = strSenIdx.split("[,]");
        Log.i(TAG, "arrStrSentenceIdx.length = " + strArrayIdx.length);
		if (strArrayIdx.length > 0) {
			m_naSentenceIndicies = new int[strArrayIdx.length];
			try {
				// Parsing runs before the lock, so a non-numeric entry returns INVALID_COMMAND
				// without calling the controller.
				for (int i = 0; i < strArrayIdx.length; i++) {
					m_naSentenceIndicies[i] = Integer.parseInt(strArrayIdx[i]);
				}
			} catch (NumberFormatException e) {
				return strReturn;
			}
            m_nCurrentSentence = m_naSentenceIndicies[0];
		} else {
            m_nCurrentSentence = 0;
        }
		synchronized (ASAS3Controller.renew_lock) {
			if (strArrayIdx.length > 0) {
				m_nCurrentSentence = Integer.parseInt(strArrayIdx[0]);
				int nIdx = 0;
				// Indices are processed in order and each success overwrites strReturn, so the
				// reply carries the result for the last index reached.
				for (int i = 0; i < strArrayIdx.length; i ++) {
				    nIdx = Integer.parseInt(strArrayIdx[i]);
					if (m_strArrayDownloadedFiles == null) {
                        strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
                        Log.i(TAG, "m_strArrayDownloadFiles is null. result = " + strReturn);
                        return strReturn;
                    }
					if (nIdx < 0) {
						strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
			            Log.i(TAG, "sentenceIdx < 0, result = " + strReturn);
				        return strReturn;
        			}
					if (nIdx >= m_strArrayDownloadedFiles.length) {
						strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='902' ErrMsg='ArrayIndexOutOfBoundsException' />";
				        return strReturn;
        			}
					// An empty slot or a failed load clears the pool, so the next preload
					// downloads the lesson again.
					if (m_strArrayDownloadedFiles[nIdx] == null) {
						ClearOWVPool();
						strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='902' />";
				        return strReturn;
        			}
					File f = new File(m_strArrayDownloadedFiles[nIdx]);
					// Starts non-zero so that a missing file or a directory path takes the failure
					// branch without calling the controller.
					int LoadAndAlignResult = -11;
					if(f.exists() && !f.isDirectory()) {
                    		LoadAndAlignResult = m_asas3.TutorLoadAndAlign(nIdx, m_strArrayDownloadedFiles[nIdx]);
					}
					if (LoadAndAlignResult == 0) {
						int nResult = m_asas3.TutorGetAlignResult(nIdx, nLanguageID);
		        		if (nResult == 0) {
		        			strReturn = "<FlashGame APReturn='TEACHER_WAVE'>" + new String(m_asas3.cbAlignResult) + "</FlashGame>";
		        		} else {
							Log.e("GetAlignResult", "902");
							ClearOWVPool();
		                    strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='902' />";
		        		}
		        	} else {
                        Log.e("LoadAndAlign", "TutorLoadAndAlign 902");
                        ClearOWVPool();
                        strReturn = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='" + nIdx + "' ErrCode='902' />";
                        return strReturn;
		        	}
				}
			} else { // end if (strArrayIdx.length > 0)
				m_nCurrentSentence = 0;
			}
			return strReturn;
        }
	}

	/**
	 * Grades a recording against the sentences named by the last Renew. Candidates are added in
	 * order until one is rejected, and a -1 from that yields Score -1. A grade of 0 returns the
	 * controller's UTF-8 score text, a negative grade returns Score -1, and a positive non-zero
	 * grade returns an empty string.
	 */
	public String GetScore(short[] saWave, int nLen) {
		m_asas3.StudentResetPossibleSentence();
		int nAddResult = 0;
		for (int i = 0; nAddResult == 0 && i < m_naSentenceIndicies.length; i++) {
			nAddResult = m_asas3.StudentAddPossibleSentence(m_naSentenceIndicies[i]);
		}
		if (nAddResult == -1) {
			return "<FlashGame APReturn='SCORE' Score='-1' />";
		}
		int nGradeResult = m_asas3.StudentGrade(saWave, nLen);
		String strReturn;
		if (nGradeResult == 0) {
			strReturn = new String(m_asas3.strScoreResult, StandardCharsets.UTF_8);
		} else {
			strReturn = "";
		}
		return (nGradeResult < 0) ? "<FlashGame APReturn=\"SCORE\" Score=\"-1\" />" : strReturn;
	}

	//wb=byte[]
	public String GetScore(byte[] baWave, boolean bIsWave) {
		String strReturn = "<FlashGame APReturn=\"SCORE\" Score=\"-1\" />";

		return strReturn;
		
	}

	public int GetMaxPauaseDurationFromTuttor() {
		return m_asas3.GetMaxPauaseDurationFromTuttor();
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
	/**
	 * Little-endian, so the last byte is the most significant: {0x34, 0x12} gives 0x1234 = 4660.
	 * Every byte is taken as unsigned.
	 */
	protected int BytesToInt(byte[] data) {
		int result = 0;
		for (int i = data.length - 1; i >= 0; i--) {
			result = (result << 8) + (data[i] < 0 ? data[i] & 0xFF : data[i]);
		}
		return result;
	}

	/**
	 * Splits a downloaded packed file into one file per sentence slot and returns 0 on success, -1
	 * when the packed file is absent, and -2 on any other read error. The layout uses
	 * little-endian numbers: a 1-byte version, a 2-byte slice count and two skipped bytes, then
	 * for each slice a 4-byte size, the slice bytes, a 2-byte count of slot indices and that many
	 * 2-byte indices.
	 */
	protected int ProcessOwvsFile(FlashGameXML.Sentence sentence) {
		int nEndCodition = 0;
		File targetFile = null;
		byte[] byaVer = new byte[1];
		byte[] byaNumOfFiles = new byte[2];
		byte[] byaSliceSize = new byte[4];
		byte[] byaSliceIndexMap = new byte[2];

		String strOWVFileName = InStorageFileNameFromUri(Uri.parse(Uri.encode(sentence.strOWVUrl, ":/")));
        String destName = m_strCacheDirectory + '/' + OWV_DIR + strOWVFileName;
		
        targetFile = new File(destName);
         try (DataInputStream is = new DataInputStream(new FileInputStream(targetFile))) {
            is.readFully(byaVer);
            Log.i("ProcessOwvsFile", "ver = " + bytesToHex(byaVer));
            is.readFully(byaNumOfFiles);
        	int numOf = BytesToInt(byaNumOfFiles);
        	Log.i("ProcessOwvsFile", "num of files = " + BytesToInt(byaNumOfFiles) + ", int value = " + numOf);
        	is.readFully(byaNumOfFiles);
            // The output names drop -owvs, so L12s1-owvs becomes L12s1 and slot 4 of a slice is
            // written to L12s1-4-owv.
            if (destName.contains("-owvs")) {
                destName = destName.replace("-owvs", "");
            } else {
                Log.e("ProcessOwvsFile", "no -owvs in " + destName);
            }
        	for (int idxFile = 0; idxFile < numOf; idxFile++) {
				is.readFully(byaSliceSize);
				ByteBuffer bytes = ByteBuffer.wrap(byaSliceSize);
				bytes.order(ByteOrder.LITTLE_ENDIAN);
				int SliceSize = bytes.asIntBuffer().get();
				// A size above the whole file's length cannot fit and stops unpacking with an
				// IOException before any allocation.
				if (SliceSize < 0 || SliceSize > targetFile.length()) {
					throw new IOException("Invalid slice size " + SliceSize);
				}
				byte[] slice = new byte[SliceSize];
				// A truncated file ends here with an EOFException, and its last slice is not kept.
				is.readFully(slice);

				is.readFully(byaSliceIndexMap);
				int intSliceIndexMap = BytesToInt(byaSliceIndexMap);
				// One slice may fill several slots, each getting its own file with the same bytes.
				// An index outside the slot array is logged and skipped.
				for (int index = 0; index < intSliceIndexMap; index++) {
					is.readFully(byaSliceIndexMap);
					int idx = BytesToInt(byaSliceIndexMap);
					if (idx < 0 || idx >= m_strArrayDownloadedFiles.length) {
						Log.e("ProcessOwvsFile", "slice index out of range: " + idx);
						continue;
					}
					String fileName = destName + "-" + idx + "-owv";
					File file = new File(fileName);
					try {
						if (!file.exists()) {
							file.createNewFile();
						}
						try (FileOutputStream fos2 = new FileOutputStream(file)) {
							fos2.write(slice);
						}
						// The slot points to the new file only once its write succeeds; a write
						// error is logged and leaves the slot as it was.
						m_strArrayDownloadedFiles[idx] = fileName;
					} catch (Exception e) {
						Log.e("ProcessOwvsFile", e.getMessage());
					}
				}
			}
			nEndCodition = 0;
		} catch (FileNotFoundException e) {
            nEndCodition = -1;
             Log.e("ProcessOwvs", "FileNotFoundException!");
         } catch (IOException e) {
            nEndCodition = -2;
             Log.e("ProcessOwvs", "IOException!");
		}

        Log.i("ProcessOwvs", "finished job");
        return nEndCodition;
	}

	public void NoiseReduction(short[] saWave, int nLen, int nNormalTemplates) {
		m_asas3.NoiseReduction(saWave, nLen, nNormalTemplates);
	}

	public int GetScoreSentenceIdx() {
		return m_asas3.GetScoreSentenceIdx();
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect what GetScore grades.
	 */
	public int[] GetRenewIndices() {
		return m_naSentenceIndicies;
	}

	public boolean TutorAudioHasAnalyzed(int idx)
	{
		return m_asas3.TutorAudioHasAnalyzed(idx);
	}

	public String GetOWVUrl(int idx) {
		// With a single URL, that URL is returned for every index.
		return (m_strArrayWebOWVUrls.length == 1) ? m_strArrayWebOWVUrls[0] : m_strArrayWebOWVUrls[idx];
	}

	public int GetLengthOWVUrl() {
		// -1 means no preload has set the URL array yet.
		return (m_strArrayWebOWVUrls != null) ? m_strArrayWebOWVUrls.length : -1;
	}

	/**
	 * Digit table for bytesToHex, indexed by nibble value 0..15.
	 */
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

}

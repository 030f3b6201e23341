/*
 * Static settings shared across the app: audio-processing switches, storage and download paths,
 * permission request codes, WAV recording format, model folder, file keep time, an HTTP log
 * switch, and a helper that picks a bundled offline page by locale. Fields are initialised once
 * when the class loads, so values derived from other fields keep whatever those fields held at
 * that moment.
 */
package com.briterex.myet8;

import android.os.Environment;

import java.util.Locale;

public class MyETSetting {
    static final int ASAS2 = 2;
    static final int ASAS3 = 3;
    static final int ASAS_VERSION = ASAS3;

    // 如果要關閉 Hardware audio process 請修改此值為 false
    public static boolean enable_hardware_audio_process = true;
    public static boolean settings_enable_automatic_gain_control = true;
    public static boolean settings_enable_noise_suppressor = true;

    public static final int AUDIO_SOURCE_MODE = 0;
    public static final String PREFERENCES_KEY_AUDIO_SOURCE = "audio_source";

    public static String LLAB_FOLDER = "BriteRex";
    public static String RecorderCache = "wavcache";
    /**
     * The reference is read from the other class at class initialisation, so later reassignments
     * of that field do not show up here.
     */
    public static String storagePath = com.valbelia.MyETSetting.storagePath;
    /**
     * Built once at class load as the public Downloads directory plus LLAB_FOLDER plus a trailing
     * slash; changing LLAB_FOLDER afterwards leaves this path unchanged.
     */
    public static String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+LLAB_FOLDER+"/";

    // permission //////////////////
    static final int MYET_PERMISSION_ALL = 199;
    /**
     * Each permission request uses its own code so a permission result can be matched to the
     * request that caused it.
     */
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_READ = 123;
    static final int MYET_PERMISSION_EXTERNAL_STORAGE_WRITE = 124;
    static final int MYET_PERMISSION_RECORD_AUDIO = 125;

    // audio ////////////////////////
    public static int FileSampleRate = 22050;
    /**
     * With 22050 Hz, one channel and 16 bits per sample, audio runs at 22050 × 1 × 2 = 44100 bytes
     * per second.
     */
    public static int Channel = 1; // 1 for mono, 2 for stereo
    public static int WavBitPerSample = 16;

    // model /////////////////////////
    public static String MODEL_FOLDER = "models";

    // File time ////////////////////
    public static int MAX_FILE_KEEP_TIME = 60 * 60 * 24 * 3; // file keep time in second

    // Debug option /////////////////////
    public static boolean ENABLE_HTTP_LOG = false;

    public static String LOST_NETWORK_URL_STRING(){
        String lostNetworkFile = "file:///android_asset/";
        // Matching uses contains on the lower-cased locale, so "zh_TW" becomes "zh_tw" and still
        // matches when a script suffix follows; a bare "zh" or any other locale gets the English
        // page.
        String locale = Locale.getDefault().toString().toLowerCase();
        if(locale.contains("zh_tw") || locale.contains("zh_hk")){
            lostNetworkFile += "lostNetwork.html";
        }else if(locale.contains("zh_cn")){
            lostNetworkFile += "lostNetworkCN.html";
        }else if(locale.contains("ja_jp")){
            lostNetworkFile += "lostNetworkJP.html";
        }else{
            lostNetworkFile += "lostNetworkEN.html";
        }
        return lostNetworkFile;
    }

}

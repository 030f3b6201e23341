package com.valbelia;

import android.os.Environment;

/**
 * Shared storage setting, read by com.briterex.myet8.MyETSetting.
 */
public class MyETSetting {
    /**
     * Built once, when the class loads. It ends in "/" so that a file name can be appended
     * directly.
     */
    public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRex/";
}

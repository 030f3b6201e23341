/*
 * Stores and reads one locale string in a private preferences file whose name comes from
 * FullscreenActivity, so the value survives app restarts.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between runs in the "MyETPrefs" preferences.
 */
public class MyETSharedPreferences {
    private static final String PREF_SYSTEM_LOCALE = "SystemLocale";

    /**
     * Returns "" when no locale has been stored yet.
     */
    public static String GetSystemLocale(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_SYSTEM_LOCALE, "");
    }

    public static void SetSystemLocale(String locale, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_SYSTEM_LOCALE, locale);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns.
        editor.commit();
    }
}

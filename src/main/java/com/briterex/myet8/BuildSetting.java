package com.briterex.myet8;

/**
 * Build switches read by FullscreenActivity, ModelManager and MyETCommandHandler. These values are
 * for a debug build.
 */
public class BuildSetting {
    /**
     * These are public and not final, so any class can change them at run time. Nothing here is a
     * compile-time constant.
     */
    public static boolean isRelease = false;
    public static boolean disableBranchIO = false;
    // With FCM on, the page is loaded only after a token arrives from Google services.
    public static boolean useFCM = false;
    public static boolean enableWebDebug = true;
    public static boolean FakeStudentWaveUsingTeacher = false;

    // Base of the debug server's URLs (scheme, host and port, no trailing slash). Release builds
    // use their own fixed URLs instead.
    public static String debugServerUrl = "http://203.0.113.10:8088";
}

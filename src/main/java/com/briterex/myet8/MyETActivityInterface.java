/*
 * Declares what the command layer calls on its hosting activity: audio upload, record-audio and
 * storage permission checks, a protocol callback, error reports and going back in the web view.
 */
package com.briterex.myet8;

/**
 * What MyETCommandHandler and its helpers ask of the hosting activity.
 */
public interface MyETActivityInterface {
    public String UploadStudentAudioSocket(String strServerUrl, String strAccId, String strWavIdx);
    public boolean hasRecordAudioPermission();
    public boolean checkRecordAudioPermission();
    public boolean checkReadWriteStoragePermission();
    public int myetProtocolCallback(String res);
    public void reportError(String errCode, String errOwvUrl, String errDesc);
    public void webviewGoBack();
}

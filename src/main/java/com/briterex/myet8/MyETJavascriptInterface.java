package com.briterex.myet8;

/**
 * Actions the web page can ask the hosting app to carry out, reached through
 * MyETJavascriptListener.
 */
public interface MyETJavascriptInterface {
    public void reconnect(String url);
    public void payment(String paymentData, String script);
    public void popRating();
    public void popEmail(String script);
    public void uploadContestWav(String strWavPath);
    public void playInterludeAnimation(String strEndPageName);
    public void stopInterludeAnimation();
    public void openinChrome(String url);
    public void thirdPartyAuthentication(String authenticationInfo);
    public void appBack();
    public void setViewBarColor(String rgbString);
    public void openSettings(String url);
}

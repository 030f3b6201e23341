/*
 * Declares the app actions that web page scripts can trigger; MyETJavascriptListener passes its
 * script-exposed calls to an implementation of this interface.
 */
package com.briterex.myet8;

public interface MyETJavascriptInterface {
    public void reconnect(String url);
    public void payment(String paymentData, String script);
    public void popRating();
    public void popEmail(String arg);
    public void uploadContestWav(String arg);
    public void playInterludeAnimation(String arg);
    public void stopInterludeAnimation();
    public void openinChrome(String arg);
    public void thirdPartyAuthentication(String authenticationInfo);
    public void appBack();
    public void setViewBarColor(String arg);
    public void openSettings(String arg);
}

/*
 * Exposes methods to JavaScript in a WebView, each marked with @JavascriptInterface so page
 * scripts can call it. Each call except onEvent goes to the MyETJavascriptInterface given at
 * construction, and system takes the same path as reconnect. WebView runs these calls on its own
 * background thread rather than the UI thread, so implementations that touch views must post that
 * work to the UI thread.
 */
package com.briterex.myet8;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * MyETJavascriptListener implements a listener for webview javascript actions.
 */
public class MyETJavascriptListener {
    /**
     * Receives the forwarded calls; it is set once in the constructor and never replaced.
     */
    private MyETJavascriptInterface    m_interface;

    public MyETJavascriptListener(MyETJavascriptInterface pInterface){
        m_interface = pInterface;
    }

    /**
     * Only methods carrying this annotation are callable once the listener is added to a WebView.
     */
    @JavascriptInterface
    public void reconnect(String url) {
        m_interface.reconnect(url);
    }

    @JavascriptInterface
    public void payment(String paymentData, String script) {
        m_interface.payment(paymentData,script);
    }

    /**
     * Forwards to reconnect, so a page can use either name for the same action.
     */
    @JavascriptInterface
    public void system(String url) {
        m_interface.reconnect(url);
    }

    @JavascriptInterface
    public void popRating(){
        m_interface.popRating();
    }

    @JavascriptInterface
    public void popEmail(String arg) {
        m_interface.popEmail(arg);
    }

    @JavascriptInterface
    public void uploadContestWav(String arg) {
        m_interface.uploadContestWav(arg);
    }

    @JavascriptInterface
    public void playInterludeAnimation(String arg){
        Log.i("JavascriptListener","playInterludeAnimation!!!");
        m_interface.playInterludeAnimation(arg);
    }

    @JavascriptInterface
    public void stopInterludeAnimation(){
        m_interface.stopInterludeAnimation();
    }

    @JavascriptInterface
    public void onEvent(String eventStr){}

    @JavascriptInterface
    public void openinChrome(String arg){
        m_interface.openinChrome(arg);
    }

    @JavascriptInterface
    public void thirdPartyAuthentication(String authenticationInfo){
        m_interface.thirdPartyAuthentication(authenticationInfo);
    }


    @JavascriptInterface
    public void appBack(){
        m_interface.appBack();
    }

    @JavascriptInterface
    public void setViewBarColor(String arg){
        m_interface.setViewBarColor(arg);
    }

    @JavascriptInterface
    public void openSettings(String arg){
       m_interface.openSettings(arg);
    }
}

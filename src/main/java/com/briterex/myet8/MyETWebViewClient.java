/*
 * WebViewClient for the app's WebView. On certificate errors it shows a dialog. It swaps in a
 * bundled offline page when a host lookup fails, and it logs a "HomeFile" cookie once a page
 * finishes loading. It also keeps four media keys from reaching the page. It takes over "llabsap:"
 * links, whose command runs on a new thread through the MyETCommandHandler singleton. mActivity
 * must be set before any certificate error arrives, because the dialog is built from it.
 */
package com.briterex.myet8;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

class MyETWebViewClient extends WebViewClient {

    /**
     * Context for the certificate-error dialog; it is assigned from outside and must be set before
     * onReceivedSslError runs.
     */
    public Activity mActivity;

    /**
     * 获取X509证书
     *
     * @param sslCertificate 安全套接字证书
     * @return X509Certificate证书
     */
    private Certificate getX509Certificate(SslCertificate sslCertificate) {
        //系统已经内置了 SslCertificate 类与 Bundle 互转的方法
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        // SslCertificate.saveState stores the DER bytes under this key; if they are missing, null
        // is returned.
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            CertificateFactory certFactory = null;
            Certificate cert = null;
            try {
                certFactory = CertificateFactory.getInstance("X.509");
                // A CertificateException is swallowed, so bytes that do not parse also give null.
                cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
            }
            return cert;
        }
    }


    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d("MyWebViewClient ", "onReceivedSslError code = " + error.getPrimaryError());

        String message = "Certificate error.";
        // Known codes get a specific text, for example SSL_EXPIRED gives "Certificate has expired.
        // Do you want to continue anyway?"; any other code keeps "Certificate error.".
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message = "Certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                message = "Certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "Certificate ID is mismatched.";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "Certificate is untrusted.";
                break;
            default:
        }
        message += " Do you want to continue anyway?";
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // 显示错误信息
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 信任证书
                        handler.proceed();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 放弃加载，网页拦截提示框
                        handler.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The load is cancelled at once, while the dialog is still on screen; the OK and Cancel
        // buttons act on this same handler afterwards.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Log.d(" WebViewClient ", "onReceivedError " + errorCode + " " + description + " " + failingUrl);
            // Only a failed DNS lookup swaps in the offline page; all other error codes are just
            // logged.
            if(errorCode == WebViewClient.ERROR_HOST_LOOKUP )
                view.loadUrl(MyETSetting.LOST_NETWORK_URL_STRING());
    }
    /**
     * Newer overload, taking a request object; because it is overridden, the default routing to
     * the older overload no longer happens on API 23 and later. Its handling matches the older
     * overload.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        int errorCode = error.getErrorCode();
        Log.d(" WebViewClient ", "M onReceivedError " + errorCode + " " + error.getDescription() + " " + request.getUrl());

        if(errorCode == WebViewClient.ERROR_HOST_LOOKUP )
            view.loadUrl(MyETSetting.LOST_NETWORK_URL_STRING());

    }
    @Override
    public void onPageFinished(WebView view, String url){

        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesString = cookieManager.getCookie(url);

        // Cookies for the finished URL are split on ';' and trimmed. For "a=1; HomeFile=x=y" the
        // match is "HomeFile=x=y", and split with limit 2 logs "x=y", keeping any later '=' in the
        // value.
        if(cookieManager.hasCookies() && cookiesString!=null){
            String m[] = cookiesString.split(";");
            if(m!=null) {
                for(String s: m) {
                    s=s.trim();
                    if( s.contains("HomeFile")) {
                        Log.i("Find HomeFile", s.split("=", 2)[1]);
                    }
                }
            }
        }

    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returning true marks these four media keys as handled by the app, so WebView does not
        // pass them to the page; every other key goes on as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
            ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("MyETWviewClnt", "shouldOverrideUrlLoading, url = " + url);

        // A URL that does not decode (a '%' without two hex digits) is used as it is.
        String decodeUrl = url;

        try {
            // URLDecoder also turns '+' into a space; for example "llabsap:play%20a+b" becomes
            // "llabsap:play a b".
            decodeUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.e("MyETWviewClnt", "UnsupportedEncodingException!");
        } catch (IllegalArgumentException e) {
            Log.e("MyETWviewClnt", "IllegalArgumentException!");
        }


        boolean result = false;

        // Only the "llabsap:" scheme is taken over; returning true stops WebView from navigating,
        // while any other URL returns false and loads normally.
        if (decodeUrl.startsWith("llabsap:")) {
            result = true;
            final String commandUrl = decodeUrl;
            // Commands are handled off the UI thread
            new Thread() {
                @Override
                public void run() {
                    // replace removes every occurrence of the prefix, not only the leading one;
                    // "llabsap:open" gives "open".
                    String command = commandUrl.replace("llabsap:", "");
                    MyETCommandHandler mch = MyETCommandHandler.getInstance();
                    // HandleCommand and resultCallback both run on this background thread, so the
                    // callback does not run on the UI thread.
                    MyETCommandHandler.MyETCommandResult result = mch.HandleCommand(command, 9999);
                    mch.resultCallback(result);

                }
            }.start();
        }

        // Returns as soon as the thread is started, before the command has finished.
        return result;
    }
}

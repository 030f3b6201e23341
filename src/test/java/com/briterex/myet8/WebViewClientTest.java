/*
 * Drives the WebView's client directly with load errors, an SSL error, key events, a URL and
 * cookies, checking which loads it makes, the dialog it shows and which events it consumes.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: MyETWebViewClient as the WebView calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reports a failed main-frame GET of url with the given error code, so the client handles it
     * as the page itself failing.
     */
    static void fail(WebViewClient client, WebView web, String url, int code) {
        client.onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
    }

    @Test
    public void errorsKeysAndCookies() throws Exception {
        host = new Host();
        host.start();
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page the activity loaded at start, used as the URL of each simulated failure.
        String page = shadowOf(web).getLastLoadedUrl();

        fail(client, web, page, WebViewClient.ERROR_TIMEOUT);
        // A timeout leaves the page as it was: no other URL is loaded.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        fail(client, web, page, WebViewClient.ERROR_HOST_LOOKUP);
        // A failed host lookup swaps in the bundled English lost-network page.
        assertEquals("file:///android_asset/lostNetworkEN.html", shadowOf(web).getLastLoadedUrl());

        SslCertificate cert = new SslCertificate("CN=server", "CN=issuer", new Date(), new Date());
        // The client answers an untrusted certificate with a dialog asking whether to continue.
        client.onReceivedSslError(web, new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, cert, page));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Certificate is untrusted. Do you want to continue anyway?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Play/pause and stop keys are consumed by the client, while Enter goes on to the WebView.
        assertTrue(client.shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(client.shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertFalse(client.shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        // A link with a '%' that is no escape is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.service.example/sale?off=50%"));

        // onPageFinished runs once with a HomeFile cookie set and once with it cleared; the test
        // only needs neither call to throw.
        CookieManager.getInstance().setCookie(page, "HomeFile=Home.aspx");
        client.onPageFinished(web, page);
        CookieManager.getInstance().setCookie(page, "HomeFile=");  // a cleared value
        client.onPageFinished(web, page);
    }
}

/*
 * Checks that a login request from the page starts WXEntryActivity for a result, and that a
 * cancelled login makes the WebView load the return URL with status C added.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.briterex.myet2.wxapi.WXEntryActivity;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void cancelledLoginLoadsReturnUrlWithStatusC() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.start();
        MyETJavascriptListener js = (MyETJavascriptListener) shadowOf(host.web()).getJavascriptInterface("AndroidInterface");
        // The return URL already has a query, so the status is appended with '&'.
        String returnUrl = host.server.baseUrl() + "/ElizaWeb/wxlogin.aspx?s=1";
        js.thirdPartyAuthentication(URLEncoder.encode("{\"ReturnUrl\":\"" + returnUrl + "\"}", "UTF-8"));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31234, started.requestCode);
        assertEquals(WXEntryActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the started intent, the login screen finishes at once with a cancelled result
        // here.
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class, started.intent).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

        // Robolectric does not pass results between activities, so the cancelled result is handed
        // back to the main activity by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.idle(50);
        assertEquals(returnUrl + "&status=C", shadowOf(host.web()).getLastLoadedUrl());
    }
}

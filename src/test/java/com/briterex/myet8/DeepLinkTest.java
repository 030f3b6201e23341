/*
 * Launches FullscreenActivity from a VIEW intent whose path ends in ulink/<token> and hands it a
 * Branch result directly. It then checks that the token and both Branch arguments are appended to
 * the URL the page loads.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.branch.referral.Branch;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void ulinkTokenAndBranchArgumentsReachLoadedUrl() throws Exception {
        host = new Host();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/a/b/c/ulink/TOKEN123"))
                .setClass(RuntimeEnvironment.getApplication(), FullscreenActivity.class);
        host.controller = Robolectric.buildActivity(FullscreenActivity.class, view).create();
        // Branch's answer, given before Branch's own (failing) one can reach the main looper
        Field listener = FullscreenActivity.class.getDeclaredField("branchReferralInitListener");
        listener.setAccessible(true);
        ((Branch.BranchReferralInitListener) listener.get(host.controller.get())).onInitFinished(
                new JSONObject().put("LaunchMyETArg", "lesson42").put("RedirectUrl", "course7"), null);
        host.controller.start().postCreate(null).resume().visible();

        String url = host.waitForUrl(u -> u.contains("HPort="));
        // ivkToken comes before HPort, and the two Branch arguments end the URL in this order.
        assertTrue(url, url.contains("&ivkToken=TOKEN123&HPort="));
        assertTrue(url, url.endsWith("&LaunchMyETArg=lesson42&RedirectUrl=course7"));
    }
}

/*
 * Exercises the methods the web page calls on the object registered as "AndroidInterface": losing
 * the network and reconnecting, opening other apps, the loading animation, the bar colours and
 * back navigation. start brings the activity up through Host and takes the bridge object from the
 * WebView's shadow. Arguments are passed as URL-encoded JSON made by arg. install registers fake
 * apps in the shadow package manager so that the intents the activity starts can resolve. tearDown
 * puts back the US default locale, because one test changes it and the default is shared by the
 * whole process.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 12: the page's AndroidInterface calls. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Assigned by start, which each test must call first, since tearDown dereferences host.
     */
    Host host;
    FullscreenActivity activity;
    WebView web;
    MyETJavascriptListener page;

    @After
    public void tearDown() {
        // Reset before stop, so a failed assertion in the reconnect test cannot leave the Japanese
        // locale for later tests.
        Locale.setDefault(Locale.US);
        host.stop();
    }

    void start() throws Exception {
        host = new Host();
        activity = host.start();
        web = host.web();
        // The cast holds only if the activity registers a MyETJavascriptListener under this name;
        // otherwise the test fails here with ClassCastException.
        page = (MyETJavascriptListener) shadowOf(web).getJavascriptInterface("AndroidInterface");
    }

    static String arg(String json) throws Exception {
        // Form encoding: quotes, braces and colons become percent escapes and a space becomes '+'.
        return URLEncoder.encode(json, "UTF-8");
    }

    /** Installs an app the way a phone has it: an activity answering action (and scheme). */
    static void install(Activity a, String pkg, String cls, String action, String scheme) throws Exception {
        // Registers the component and then an intent filter carrying CATEGORY_DEFAULT, which
        // implicit startActivity resolution requires; a null scheme gives an action-only filter,
        // as used for the chooser.
        ComponentName c = new ComponentName(pkg, cls);
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            f.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void reconnectShowsLostNetworkPageOrRestartsCommandServer() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager cm = shadowOf(connectivity);
        // Kept so the test can later prove that reconnect opened a new server and closed this one.
        int oldPort = host.commandPort();
        // With no active network, system treats the device as offline; the JAPAN default locale
        // selects the Japanese lost-network page.
        cm.setActiveNetworkInfo(null);
        Locale.setDefault(Locale.JAPAN);
        page.system("");
        assertEquals("file:///android_asset/lostNetworkJP.html", shadowOf(web).getLastLoadedUrl());
        Locale.setDefault(Locale.US);

        cm.setActiveNetworkInfo(network);
        page.reconnect("");
        // Waits for a URL whose HPort differs from the old one; the trailing '&' stops an old port
        // 808 from matching a new URL with HPort=8080.
        host.waitForUrl(u -> u.contains("HPort=") && !u.contains("HPort=" + oldPort + "&"));
        int port = host.commandPort();
        // The page URL is baseUri followed directly by the new port and HSPort=-1.
        assertEquals(activity.baseUri() + port + "&HSPort=-1", shadowOf(web).getLastLoadedUrl());
        // The new server answers IS_ALIVE and reports its own port in the reply.
        assertTrue(Host.http("http://127.0.0.1:" + port + "/", "<FlashGame Action='IS_ALIVE' />").contains("Port='" + port + "'"));
        try {
            Host.http("http://127.0.0.1:" + oldPort + "/", "<FlashGame Action='IS_ALIVE' />");
            fail("old command server still open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void otherAppsAreOpened() throws Exception {
        start();
        // No store app: nothing is opened and the page is loaded again, as after a rating.
        String loaded = shadowOf(web).getLastLoadedUrl();
        // With no store app installed, popRating starts nothing and leaves the loaded URL
        // unchanged.
        page.popRating();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());
        // A store app answering the market scheme, the system chooser, and a browser answering
        // https.
        install(activity, "com.android.vending", "com.google.android.finsky.activities.MarketDeepLinkHandlerActivity", Intent.ACTION_VIEW, "market");
        install(activity, "android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null);
        install(activity, "com.android.chrome", "com.google.android.apps.chrome.Main", Intent.ACTION_VIEW, "https");
        String pageUrl = shadowOf(web).getLastLoadedUrl();

        page.popRating();
        // The rating now opens the store's details URI for the app id, and the page URL stays as
        // it was.
        assertEquals("market://details?id=com.briterex.myjt", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());

        // With an empty mailTo, the mail intent gets a default recipient; the intent arrives
        // wrapped in a chooser, so the real one is read from EXTRA_INTENT, and the page is told
        // through FinishEmail.
        page.popEmail(arg("{\"mailTo\":\"\",\"subject\":\"Hi\",\"mailBody\":\"Text\"}"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("javascript:FinishEmail()", shadowOf(web).getLastLoadedUrl());

        page.openinChrome(arg("{\"targetURL\":\"https://www.service.example/a?b=1\"}"));
        // The browser intent is pinned to the browser's package, and its data is the target URL,
        // query string included.
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("https://www.service.example/a?b=1", chrome.getDataString());

        // The test expects the "sound" target to start nothing here, while "do_not_disturb" opens
        // the general settings action.
        page.openSettings(arg("{\"target\":\"sound\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.openSettings(arg("{\"target\":\"do_not_disturb\"}"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageControlsAnimationBarsAndBack() throws Exception {
        start();
        ImageView image = activity.findViewById(R.id.loading_imageView);
        // Progress -1 shows the looping frame animation as the background; 0 and 100 choose the
        // first and last bubble frames, 01 and 26.
        page.playInterludeAnimation(arg("{\"progress\":-1}"));
        assertEquals(R.drawable.loading_animation, shadowOf(image.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, image.getVisibility());
        page.playInterludeAnimation(arg("{\"progress\":0}"));
        assertEquals(R.drawable.loading_bubble_01, shadowOf(image.getDrawable()).getCreatedFromResId());
        page.playInterludeAnimation(arg("{\"progress\":100}"));
        assertEquals(R.drawable.loading_bubble_26, shadowOf(image.getDrawable()).getCreatedFromResId());
        page.stopInterludeAnimation();
        assertEquals(View.INVISIBLE, image.getVisibility());

        // Each colour is given as #RRGGBB and applied to the window's status bar and navigation
        // bar.
        page.setViewBarColor(arg("{\"statusBar\":\"#112233\",\"naviBar\":\"#445566\"}"));
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#445566"), activity.getWindow().getNavigationBarColor());

        // With history, appBack calls goBack exactly once; on the personalized page it asks about
        // exiting and keeps the activity; on the local initASAS page it finishes the activity.
        shadowOf(web).setCanGoBack(true);
        page.appBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        web.loadUrl(host.server.baseUrl() + "/ElizaWeb/PersonalizedPage.aspx");
        page.appBack();
        assertEquals(activity.getString(R.string.should_exit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!activity.isFinishing());
        web.loadUrl("file:///android_asset/initASAS.html");
        page.appBack();
        assertTrue(activity.isFinishing());
    }
}

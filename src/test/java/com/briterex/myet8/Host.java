/*
 * Test helper shared by the app tests. The constructor starts an AppServer on a fresh temporary
 * directory and points BuildSetting.debugServerUrl at it, so a Host must be created before the
 * activity is built. start and waitForUrl turn the Robolectric main looper until the WebView has
 * loaded a URL holding the command server's port, which commandPort reads back. stop tears down
 * the activity, if one was built, and the server.
 */
package com.briterex.myet8;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

/** Test helper: the stand-in server and the activity launched as the host launches it. */
public class Host {
    public final AppServer server;
    public final File serverDir;
    public ActivityController<FullscreenActivity> controller;

    public Host() throws Exception {
        serverDir = Files.createTempDirectory("server").toFile();
        server = new AppServer(serverDir);
        server.start();
        // This is a static field, so each new Host redirects every later launch in the same JVM.
        BuildSetting.debugServerUrl = server.baseUrl();
    }

    public FullscreenActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        return controller.get();
    }

    /** Launches and waits until the page of the server is loaded with the command server's port. */
    public FullscreenActivity start() {
        launch(null);
        waitForUrl(u -> u.contains("HPort="));
        return controller.get();
    }

    public WebView web() {
        return controller.get().findViewById(R.id.view_web);
    }

    /** Turns the main looper, its clock running ten times faster than real time, until the loaded URL matches. */
    public String waitForUrl(Predicate<String> done) {
        String url = null;
        // Runs at most 600 rounds, each a 50 ms real sleep plus 500 ms of looper time: about 30 s
        // real and 300 s looper time in all. It returns the last URL seen even when that never
        // matched.
        for (int i = 0; i < 600 && (url == null || !done.test(url)); i++) {
            idle(50);
            ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
            url = shadowOf(web()).getLastLoadedUrl();
        }
        return url;
    }

    public static void idle(long ms) {
        try {
            // The real sleep lets background threads run; the looper is then advanced by the same
            // amount.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public int commandPort() {
        // Takes the digits after HPort=. An & must follow them; otherwise the regex does not match
        // and the whole URL reaches parseInt.
        return Integer.parseInt(shadowOf(web()).getLastLoadedUrl().replaceAll(".*HPort=(\\d+)&.*", "$1"));
    }

    public static String http(String url, String postBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        if (postBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            c.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}

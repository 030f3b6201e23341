package com.briterex.myet8;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppServer server;
    ActivityController<FullscreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(Files.createTempDirectory("server").toFile());
        server.start();
        BuildSetting.debugServerUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void startLoadsServerPageWithCommandPort() throws Exception {
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.view_web);
        String url = null;
        for (int i = 0; i < 400 && (url == null || !url.contains("HPort=")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            url = shadowOf(web).getLastLoadedUrl();
        }
        System.out.println("loaded " + url);
        assertTrue(url, url.startsWith(server.baseUrl() + "/ElizaWeb/default_android.aspx?"));
        String port = url.replaceAll(".*HPort=(\\d+)&HSPort=-1.*", "$1");
        String query = "callback=cb&" + URLEncoder.encode("<FlashGame Action='IS_ALIVE' />", "UTF-8") + "&_=1";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query).openConnection(Proxy.NO_PROXY);
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("reply " + body);
        assertTrue(body, body.startsWith("cb({\"value\":\"<FlashGame APReturn='IS_ALIVE' Port='" + port + "'"));
    }
}

package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the command server the app starts, over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class CommandServerTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void isAliveAndLogByGetAndPost() throws Exception {
        host = new Host();
        host.start();
        int port = host.commandPort();
        String url = "http://127.0.0.1:" + port + "/";
        String alive = "<FlashGame Action='IS_ALIVE' />";
        String log = "<FlashGame Action='LOG' Verbose='page loaded & shown' />";
        String aliveReply = "({\"value\":\"<FlashGame APReturn='IS_ALIVE' Port='" + port + "' ProcessID='"
                + ProcessHandle.current().pid() + "' />\"})";
        String logReply = "({\"value\":\"<FlashGame APReturn='Yes' />\"})";

        assertEquals("cb" + aliveReply, Host.http(url + "?callback=cb&" + URLEncoder.encode(alive, "UTF-8") + "&_=1", null));
        assertEquals("jQuery12_34" + logReply,
                Host.http(url + "?callback=jQuery12_34&" + URLEncoder.encode(log, "UTF-8") + "&_=1", null));

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain");
        c.getOutputStream().write(alive.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertEquals(aliveReply, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
        assertEquals(logReply, Host.http(url, log));
    }
}

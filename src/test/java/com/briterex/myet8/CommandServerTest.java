/*
 * Starts the app under Robolectric and talks to its command server over real loopback HTTP, on the
 * port read from the loaded page URL. It checks the JSONP form: a GET carries the command as a
 * URL-encoded query part and gets the reply wrapped in the callback name, with a JavaScript
 * content type. It also checks the POST form, where the reply is the bare parenthesized value and
 * cross-origin access is granted only to the app's own server origin.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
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
        // The IS_ALIVE reply echoes the port and the process id of the JVM running the test,
        // because the server runs in the same process.
        String aliveReply = "({\"value\":\"<FlashGame APReturn='IS_ALIVE' Port='" + port + "' ProcessID='"
                + ProcessHandle.current().pid() + "' />\"})";
        String logReply = "({\"value\":\"<FlashGame APReturn='Yes' />\"})";

        // Proxy.NO_PROXY keeps the loopback request off any system proxy; the trailing _=1 part
        // does not show up in the reply.
        HttpURLConnection get = (HttpURLConnection) new URL(url + "?callback=cb&" + URLEncoder.encode(alive, "UTF-8") + "&_=1").openConnection(Proxy.NO_PROXY);
        try (InputStream in = get.getInputStream()) {
            assertEquals("cb" + aliveReply, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/javascript", get.getContentType());
        assertEquals("jQuery12_34" + logReply,
                Host.http(url + "?callback=jQuery12_34&" + URLEncoder.encode(log, "UTF-8") + "&_=1", null));

        // The page's origin is the app's server's; another site's page is refused.
        String pageOrigin = host.server.baseUrl();
        String page = post(port, pageOrigin, alive);
        assertTrue(page, page.startsWith("HTTP/1.1 200 ") && page.endsWith("\r\n\r\n" + aliveReply));
        assertTrue(page, page.toLowerCase().contains("\r\naccess-control-allow-origin: " + pageOrigin + "\r\n"));
        assertTrue(page, page.toLowerCase().contains("\r\ncontent-type: text/plain"));
        // Host.http posts without an Origin header, and that request is still answered.
        assertEquals(logReply, Host.http(url, log));
        String other = post(port, "http://other.example", alive);
        // A foreign Origin gets a 403 that carries no command output and no CORS header.
        assertTrue(other, other.startsWith("HTTP/1.1 403 ") && !other.contains("IS_ALIVE"));
        assertFalse(other, other.toLowerCase().contains("access-control-allow-origin"));
    }

    /** A POST as a page's script sends it, with the page's Origin: the whole reply. */
    static String post(int port, String origin, String body) throws Exception {
        // A raw socket lets the test set Origin freely and read the whole reply, status line and
        // headers included. Connection: close makes readAllBytes end when the server closes.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            s.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: " + origin + "\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(b);
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

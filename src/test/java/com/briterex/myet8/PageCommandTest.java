/*
 * Checks that a llabsap: URL from the page is caught by the WebViewClient, handed to the command
 * handler off the UI thread, and answered by evaluating MyETProtocolRtn in the page, while
 * ordinary server pages still load normally.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Job 11: a llabsap: URL from the page; its reply reaches MyETProtocolRtn in the page. */
    @Test
    public void llabsapUrlIsHandledOffTheUiThreadAndAnswered() throws Exception {
        host = new Host();
        host.start();
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the server page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, host.server.baseUrl() + "/ElizaWeb/next.aspx"));

        // A paused handler holds the command: the UI thread must not wait for it.
        MyETCommandHandler handler = MyETCommandHandler.getInstance();
        // Pause makes the handler hold commands; the side thread resumes it after 3 s as a
        // fallback, so the worker cannot stay blocked if the test stops early.
        handler.Pause();
        new Thread(() -> {
            try { Thread.sleep(3000); } catch (InterruptedException e) { }
            handler.Resume();
        }).start();
        long t0 = System.currentTimeMillis();
        // Spaces are sent as %20 rather than the form-encoded '+'.
        String url = "llabsap:" + URLEncoder.encode("<FlashGame Action='IS_ALIVE' />", "UTF-8").replace("+", "%20");
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        // Under 1 s shows that shouldOverrideUrlLoading returned before the paused handler could
        // run the command.
        assertTrue("UI thread held", System.currentTimeMillis() - t0 < 1000);
        handler.Resume();

        String js = null;
        // Polls for up to 100 × 50 ms for the reply to be evaluated in the page.
        for (int i = 0; i < 100 && js == null; i++) {
            Host.idle(50);
            js = shadowOf(web).getLastEvaluatedJavascript();
        }
        // The reply XML is passed as a double-quoted string argument to MyETProtocolRtn.
        assertTrue(js, js.startsWith("MyETProtocolRtn(\"<FlashGame APReturn='IS_ALIVE' Port='9999' ProcessID='"));
    }
}

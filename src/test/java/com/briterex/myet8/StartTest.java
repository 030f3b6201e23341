/*
 * Checks that starting the activity loads the server's default_android.aspx page, with the command
 * server's port given as HPort and HSPort=-1 appended to baseUri.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startLoadsServerPageWithCommandPort() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.start();
        // Waits, since the URL is loaded only once the command server has a port.
        String url = host.waitForUrl(u -> u.contains("HPort="));
        int port = host.commandPort();
        assertEquals(activity.baseUri() + port + "&HSPort=-1", url);
        assertTrue(url.startsWith(host.server.baseUrl() + "/ElizaWeb/default_android.aspx?"));
    }
}

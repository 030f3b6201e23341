/*
 * Checks that a command carrying a bad session id makes the app post an error report to the
 * server. The activity subclass records each post's URL and body and then lets it go to the local
 * server. The test compares the JSON in the ErrorData form field against the page URL, the
 * WebView's user agent and the app's name.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    Host host;

    /** The app as launched, except that its https post is sent to the stand-in (which speaks http only). */
    public static class ReportingActivity extends FullscreenActivity {
        /**
         * These lists are static because Robolectric creates the activity instance; the test
         * clears them before building it.
         */
        static final List<String> urls = new CopyOnWriteArrayList<>();
        static final List<String> bodies = new CopyOnWriteArrayList<>();

        @Override
        void stringPostRequest(String reqUrl, String postData) {
            urls.add(reqUrl);
            bodies.add(postData);
            super.stringPostRequest(reqUrl.replace("https://127.0.0.1", BuildSetting.debugServerUrl), postData);
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void badSessionIdIsReportedToServer() throws Exception {
        host = new Host();
        ReportingActivity.urls.clear();
        ReportingActivity.bodies.clear();
        host.controller = (ActivityController) Robolectric.buildActivity(ReportingActivity.class).setup();
        String page = host.waitForUrl(u -> u.contains("HPort="));

        // The APSessionID value x5 comes back as the error's Desc. The command's own result is not
        // checked.
        MyETCommandHandler.getInstance().HandleCommand("<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='x5' />", host.commandPort());
        // Polls up to 100 times, 50 ms apart, until the server has received a report.
        for (int i = 0; i < 100 && host.server.lastErrorReport == null; i++) {
            Host.idle(50);
        }
        assertEquals("https://127.0.0.1/Elizawebservice/AppErrHandler.asmx/ReportError", ReportingActivity.urls.get(0));
        assertTrue(ReportingActivity.bodies.contains(host.server.lastErrorReport));
        String body = ReportingActivity.bodies.get(0);
        assertTrue(body, body.startsWith("ErrorData="));
        JSONObject report = new JSONObject(body.substring("ErrorData=".length()));
        // Each & of the page URL appears as %26 in the report, so it does not split the form body.
        assertEquals(page.replace("&", "%26"), report.getString("Url"));
        assertEquals(host.web().getSettings().getUserAgentString(), report.getString("UA"));
        assertTrue(report.getString("Version"), report.getString("Version").startsWith(host.web().getContext().getString(R.string.app_name) + " v"));
        JSONObject error = report.getJSONObject("ErrData");
        assertEquals("904", error.getString("Code"));
        assertEquals("x5", error.getString("Desc"));
    }
}

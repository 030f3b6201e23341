/*
 * Checks the purchase path: a "buy" call from the page ends as aborted while billing reports no
 * completed purchase, and nothing reaches the page. Once the activity is the result listener
 * again, an OK onPurchasesUpdated makes the page receive an IAP_GoogleXactionHandler call. That
 * call carries the page's order ID, the signature and the purchase JSON. launch(null) starts the
 * activity through Host.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void buyEndsUnpaidUntilLifecycleGetsCompletedPurchase() throws Exception {
        host = new Host();
        FullscreenActivity activity = host.launch(null);
        // An array, so the anonymous listener can change the count even though the captured
        // variable is effectively final.
        int[] aborted = {0};
        // A listener that fails on completion proves that buy alone never reports a payment.
        activity.mBillingClientLifecycle.setPurchaseResultInterface(new MyETBillingClientInterface() {
            public void OnPurchaseCompleted(String orderId, String signature, String originalJson) {
                fail("paid");
            }

            public void OnPurchaseAborted() {
                aborted[0]++;
            }
        });
        MyETJavascriptListener js = (MyETJavascriptListener) shadowOf(host.web()).getJavascriptInterface("AndroidInterface");
        js.payment("buy", URLEncoder.encode("{\"orderID\":\"ORD-7\",\"productID\":\"lesson_pack\",\"type\":\"inapp\"}", "UTF-8"));
        Host.idle(500);
        assertEquals(1, aborted[0]);
        // An aborted buy evaluates no JavaScript in the page.
        assertNull(shadowOf(host.web()).getLastEvaluatedJavascript());

        // Puts the activity back as listener, so a completed purchase is forwarded to the web
        // page.
        activity.mBillingClientLifecycle.setPurchaseResultInterface(activity);

        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"lesson_pack\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        activity.mBillingClientLifecycle.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(new Purchase(json, "sig")));
        Host.idle(100);
        // The first argument is the page's orderID ORD-7, not the purchase's own orderId; the JSON
        // goes through JSONObject.quote, so it arrives as a JavaScript string literal.
        assertEquals("IAP_GoogleXactionHandler(\"ORD-7\", \"sig\"," + JSONObject.quote(json) + ")",
                shadowOf(host.web()).getLastEvaluatedJavascript());
    }
}

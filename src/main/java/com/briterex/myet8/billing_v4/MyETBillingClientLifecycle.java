/*
 * Drives one Play Billing purchase for the app. The activity's lifecycle creates the BillingClient
 * and opens its connection on ON_CREATE, and ends the connection on ON_DESTROY. Between those
 * events the caller stores the order id, SKU type and SKU list through the setters, then calls
 * querySkuDetails. The query's callback launches the billing flow on the application's current
 * activity, and the library reports the outcome to onPurchasesUpdated on this same object. Results
 * reach the app only through the stored MyETBillingClientInterface, as aborted or completed, and
 * all of this state lives on one shared instance.
 */
package com.briterex.myet8.billing_v4;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briterex.myet8.MyETApplication;
import com.briterex.myet8.MyETBillingClientInterface;

import java.util.List;

/**
 * Google Play billing for the page's payment: connects with the activity's lifecycle, queries the SKUs
 * the page asks for, launches the billing flow and hands a completed purchase back to the app.
 */
public class MyETBillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener {
    /**
     * volatile, so that the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    private static volatile MyETBillingClientLifecycle instance;

    private final Application app;
    private BillingClient billingClient;
    private MyETBillingClientInterface purchaseResultInterface;
    private String myetOrderId;
    private String skuType;
    private List<String> skuList;

    private MyETBillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Only the first call's app is kept; every later call returns that same instance and ignores
     * its argument.
     */
    public static MyETBillingClientLifecycle getInstance(Application app) {
        if (instance == null) {
            synchronized (MyETBillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new MyETBillingClientLifecycle(app);
                }
            }
        }
        return instance;
    }

    public void setPurchaseResultInterface(MyETBillingClientInterface purchaseResultInterface) {
        this.purchaseResultInterface = purchaseResultInterface;
    }

    /**
     * The order id is not sent to Play. It is only handed back with each completed purchase in
     * onPurchasesUpdated, so it must be set before the purchase finishes. type becomes the SKU
     * type of the next querySkuDetails.
     */
    public void setMyETOrderId(String orderId, String type) {
        myetOrderId = orderId;
        skuType = type;
    }

    public void setSkuList(List<String> skuList) {
        this.skuList = skuList;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.i("MyETBilling", "ON_CREATE");
        // Registering this object as the listener routes the flow's results into
        // onPurchasesUpdated. With pending purchases enabled, a purchase can arrive in a pending
        // state, which onPurchasesUpdated skips.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Setup and disconnection are only logged; no state is kept about whether the connection
        // is ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("MyETBilling", "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("MyETBilling", "onBillingServiceDisconnected");
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.i("MyETBilling", "ON_DESTROY");
        billingClient.endConnection();
    }

    /**
     * Reads skuType and skuList as they are at call time, so both setters must come first. The
     * answer arrives later, in the listener below.
     */
    public void querySkuDetails() {
        Log.i("MyETBilling", "querySkuDetails type = " + skuType + ", skus = " + skuList);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(skuList)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.i("MyETBilling", "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                // A failed query or an empty answer ends the attempt with OnPurchaseAborted, and
                // no flow is shown.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    purchaseResultInterface.OnPurchaseAborted();
                    return;
                }
                // The flow needs a foreground Activity, which is taken from the application
                // object. app must therefore be a MyETApplication, or the cast throws.
                Activity activity = ((MyETApplication) app).getCurrentActivity();
                // Only the first SkuDetails is bought, even when skuList named several SKUs.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                // The launch result is only logged; the purchase outcome comes later through
                // onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                Log.i("MyETBilling", "launchBillingFlow: " + result.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i("MyETBilling", "onPurchasesUpdated: " + billingResult.getResponseCode());
        // A cancel, an error or a null list each report OnPurchaseAborted once for the whole
        // update.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            purchaseResultInterface.OnPurchaseAborted();
            return;
        }
        for (Purchase purchase : purchases) {
            // A purchase in any state other than PURCHASED is skipped with no callback, so neither
            // OnPurchaseAborted nor OnPurchaseCompleted fires for it here.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.i("MyETBilling", "purchase not completed, state = " + purchase.getPurchaseState());
                continue;
            }
            // The acknowledgement runs in the background and its result is only logged;
            // OnPurchaseCompleted below does not wait for it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        Log.i("MyETBilling", "onAcknowledgePurchaseResponse: " + result.getResponseCode());
                    }
                });
            }
            // Each purchased item is reported with the same stored order id, together with its own
            // signature and raw purchase JSON.
            purchaseResultInterface.OnPurchaseCompleted(myetOrderId, purchase.getSignature(), purchase.getOriginalJson());
        }
    }
}

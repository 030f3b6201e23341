package com.briterex.myet8;

/**
 * Purchase results reported by the billing client to the activity.
 */
public interface MyETBillingClientInterface {
    public void OnPurchaseCompleted(String orderId, String signature, String originalJson);
    public void OnPurchaseAborted();
}

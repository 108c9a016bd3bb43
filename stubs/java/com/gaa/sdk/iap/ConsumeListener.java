// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult result, PurchaseData purchaseData);
}

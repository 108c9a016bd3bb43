// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

public class ConsumeParams {
    private PurchaseData purchaseData;

    public static Builder newBuilder() { return new Builder(); }

    public PurchaseData getPurchaseData() { return purchaseData; }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseData(PurchaseData purchaseData) { params.purchaseData = purchaseData; return this; }
        public ConsumeParams build() { return params; }
    }
}

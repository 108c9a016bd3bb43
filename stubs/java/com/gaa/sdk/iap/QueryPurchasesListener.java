// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult result, List<PurchaseData> purchases);
}

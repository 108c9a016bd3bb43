// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store's JSON describes it.
public class PurchaseData {
    public interface PurchaseState {
        int PURCHASED = 0;
    }

    private final String originalJson;
    private final JSONObject json;

    public PurchaseData(String jsonPurchaseInfo) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return json.optString("orderId"); }
    public String getProductId() { return json.optString("productId"); }
    public int getPurchaseState() { return json.optInt("purchaseState", -1); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getOriginalJson() { return originalJson; }
}

// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// A store that sells nothing: answers come at once, the purchase flow ends cancelled and nothing is owned.
public class PurchaseClient {
    // Test hook: the response code the purchase flow answers; RESULT_OK makes it deliver an owned purchase.
    public static int testPurchaseResponse = IapResult.RESULT_USER_CANCELED;

    private final PurchasesUpdatedListener listener;
    /**
     * Ownership lives only in this list, so a new client owns nothing and can consume only its own
     * purchases, whereas the real store keeps ownership on its server.
     */
    private final List<PurchaseData> owned = new ArrayList<>();
    private boolean connected;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The key is dropped, so no purchase signature is checked here, unlike the real SDK.
         */
        public Builder setBase64PublicKey(String publicKey) { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public PurchaseClient build() { return new PurchaseClient(listener); }
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        connected = true;
        stateListener.onSetupFinished(result(IapResult.RESULT_OK));
    }

    public void endConnection() {
        connected = false;
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult launched = result(IapResult.RESULT_OK);
        if (!launched.isSuccess()) {
            return launched;
        }
        IapResult outcome = result(testPurchaseResponse);
        List<PurchaseData> purchases = new ArrayList<>();
        if (outcome.isSuccess()) {
            purchases.add(newPurchase(params));
            owned.addAll(purchases);
        }
        if (listener != null) {
            // The listener runs before launchPurchaseFlow returns, not later from the store's
            // screen.
            listener.onPurchasesUpdated(outcome, purchases);
        }
        return launched;
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(result(IapResult.RESULT_SERVICE_UNAVAILABLE));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        PurchaseData purchase = params.getPurchaseData();
        IapResult outcome = result(IapResult.RESULT_OK);
        if (outcome.isSuccess() && (purchase == null || !owned.removeIf(p -> p.getOrderId().equals(purchase.getOrderId())))) {
            outcome = result(IapResult.RESULT_ITEM_NOT_OWNED);
        }
        consumeListener.onConsumeResponse(outcome, purchase);
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener queryListener) {
        IapResult outcome = result(IapResult.RESULT_OK);
        queryListener.onPurchasesResponse(outcome, outcome.isSuccess() ? new ArrayList<>(owned) : null);
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        IapResult outcome = result(IapResult.RESULT_OK);
        // The answer is always an empty list, whatever IDs are asked for, where the real client
        // returns the store's details for them.
        detailsListener.onProductDetailsResponse(outcome, outcome.isSuccess() ? new ArrayList<>() : null);
    }

    // Every answer but OK's is an error; a closed connection answers "disconnected".
    private IapResult result(int code) {
        if (!connected) {
            code = IapResult.RESULT_SERVICE_DISCONNECTED;
        }
        switch (code) {
            case IapResult.RESULT_OK: return new IapResult(code, "OK");
            case IapResult.RESULT_USER_CANCELED: return new IapResult(code, "Purchase canceled");
            case IapResult.RESULT_SERVICE_DISCONNECTED: return new IapResult(code, "Service disconnected");
            case IapResult.RESULT_ITEM_NOT_OWNED: return new IapResult(code, "Item not owned");
            default: return new IapResult(code, "Service unavailable");
        }
    }

    private static PurchaseData newPurchase(PurchaseFlowParams params) {
        try {
            return new PurchaseData(new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("productId", params.getProductId())
                    .put("developerPayload", params.getDeveloperPayload())
                    .put("quantity", params.getQuantity())
                    .put("purchaseState", PurchaseData.PurchaseState.PURCHASED)
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Offers store products read from the config JSON and turns payment results into request state
 * changes for the native store context. The constructor fills m_Products from the config's
 * "products" array and registers a listener whose callbacks go through dispatchPayResult to
 * handlePayResult. BeginPurchase stores a JsonRequest under a fresh random order id in m_Requests
 * and passes the product, its price and player values to v2.a_2.K. When a result arrives, its
 * cp_order_id is looked up in m_Requests and the request's new state is reported through
 * m_Context. Finishing and restoring complete at once, with no external call.
 */
package com.g5e.jinke;

import android.util.Log;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import w2.a_2;

public class KDStore implements KDNativeStore.Provider {
    /**
     * Supplies the config, the player environment values and the native activity, and receives
     * every request state change through onRequestStateChanged.
     */
    private final KDNativeStore.Context m_Context;

    /**
     * Filled once in the constructor and keyed by each product's "id"; if two entries share an id,
     * the later one replaces the earlier.
     */
    final Map<String, JsonProduct> m_Products = new HashMap<String, JsonProduct>();
    /**
     * Keyed by order id, so handlePayResult can find the request that BeginPurchase handed out;
     * RestorePurchases stores its request under the null key, which HashMap allows.
     */
    final Map<String, JsonRequest> m_Requests = new HashMap<String, JsonRequest>();

    public KDStore(KDNativeStore.Context context) {
        m_Context = context;

        // A missing config or "products" array leaves the catalogue empty, and array items that
        // are not JSON objects are skipped.
        JSONObject config = m_Context.getConfig();
        if (config != null) {
            JSONArray array = config.optJSONArray("products");

            if (array != null) {
                for (int n = 0; n < array.length(); ++n) {
                    JSONObject product = array.optJSONObject(n);

                    if (product != null) {
                        m_Products.put(product.optString("id"), new JsonProduct(product));
                    }
                }
            }
        }

        // Of the listener's callbacks, only a, b and c change a request, to purchased, failed and
        // canceled; d only logs, so the request stays PURCHASING. The index argument is never
        // read.
        v2.a_2.M(new a_2() {
            @Override
            public void a(int index, String message) {
                Log.i("PayListener", "onSuccess: " + message);
                dispatchPayResult(KDStore.this, message, KDNativeStore.Request.KD_STORE_PURCHASED);
            }

            @Override
            public void b(int index, String message) {
                Log.e("PayListener", "onFail: " + message);
                dispatchPayResult(KDStore.this, message, KDNativeStore.Request.KD_STORE_FAILED);
            }

            @Override
            public void c(int index, String message) {
                Log.w("PayListener", "onCancel: " + message);
                dispatchPayResult(KDStore.this, message, KDNativeStore.Request.KD_STORE_CANCELED);
            }

            @Override
            public void d(int index, String message) {
                Log.d("PayListener", "onProcessing: " + message);
            }
        });
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        // The cast needs a product that came from this store's GetProductsAsync; any other Product
        // subclass throws ClassCastException.
        JsonProduct _product = (JsonProduct) product;

        // The request is stored under the new id before the external call, so a result that
        // carries this id as cp_order_id finds the same object.
        String orderID = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest(_product.GetID(), orderID);
        m_Requests.put(orderID, request);
		
		// All four values come back as strings; the first-active time and the level go to
		// Integer.parseInt below, so they must be decimal integers or a NumberFormatException
		// leaves this method after the request was already stored.
		String player_id = m_Context.getEnv("Player_ID");
		String player_nick = m_Context.getEnv("Player_Nick");
		String player_firstActiveTime = m_Context.getEnv("Player_FirstActiveTime");
		String player_level = m_Context.getEnv("Player_Level");

        // The price goes out as the raw price_amount integer, the same value that
        // GetLocalizedPrice divides by 100 for display.
        v2.a_2.K(_product.GetID(), orderID,
                "", _product.getPriceAmount(), _product.GetCurrencyCode(),
                1, player_id,
                "", player_nick,
                Integer.parseInt(player_firstActiveTime), Integer.parseInt(player_level), 1,
                "",_product.GetLocalizedTitle() );
        // The request is returned still in KD_STORE_PURCHASING; its later state comes only from
        // handlePayResult.
        return request;
    }

    @Override
    public void Close() {

    }

    @Override
    public void AskReview() {
        throw new KDNativeError(31);
    }

    @Override
    public void FinishPurchaseAsync(final KDNativeStore.Request request, boolean consume, Consumer<Integer> callback) {
        // Reports 0 straight away whatever the request or consume flag; nothing is stored or sent.
        callback.accept(0);
    }

    @Override
    public String GetAppLink() {
        return "https://jinke.com/game/" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public void GetProductsAsync(String[] ids, Consumer<KDNativeStore.Product[]> callback) {
        // Output keeps the order of ids; an id missing from the catalogue gives null at its index.
        // The callback runs synchronously on the caller's thread.
        KDNativeStore.Product[] products = new KDNativeStore.Product[ids.length];

        for (int n = 0; n < products.length; ++n) {
            products[n] = m_Products.get(ids[n]);
        }

        callback.accept(products);
    }

    @Override
    public String GetTitle() {
        return "Jinke";
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // Finishes synchronously as KD_STORE_RESTORED with a null receipt, so GetReceipt returns
        // null, and replaces any earlier restore request held under the null key.
        JsonRequest request = new JsonRequest(null, null);
		
        m_Requests.put(null, request);

        request.succeed(KDNativeStore.Request.KD_STORE_RESTORED, null);
        m_Context.onRequestStateChanged(request);

        return request;
    }

    /**
     * Parses the callback message as JSON, finds or creates the request for its cp_order_id, sets
     * the state and notifies the context.
     */
    private void handlePayResult(String message, int state) {
        try {
            JSONObject json = new JSONObject(message);
            json.optString("message", message);
            // getString throws when cp_order_id is missing; the catch below then drops the result
            // and no state change is reported.
            String orderID = json.getString("cp_order_id");

            JsonRequest request = m_Requests.get(orderID);
            // A result whose order id is not in m_Requests gets a new request built from the
            // message's iap_id, so the context still hears about it.
            if (request == null) {
                request = new JsonRequest(json.getString("iap_id"), orderID);
                m_Requests.put(orderID, request);
            }

            // Only a purchase keeps the raw message as receipt; failure and cancel both store no
            // error text and differ only in state.
            if (state == KDNativeStore.Request.KD_STORE_PURCHASED) {
                request.succeed(state, message);
            } else {
                request.fail(state, null);
            }

            m_Context.onRequestStateChanged(request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
	
    static void dispatchPayResult(KDStore store, String msg, int state) {
        store.handlePayResult(msg, state);
    }
	
    /**
     * Product view over one config JSON object; missing string fields read as optString's default,
     * and a missing price reads as 0.
     */
    static class JsonProduct extends KDNativeStore.Product {
        final JSONObject json;

        JsonProduct(JSONObject json) {
            this.json = json;
        }

        @Override
        public String GetCurrencyCode() {
            return json.optString("price_currency");
        }

        @Override
        public String GetID() {
            return json.optString("id");
        }

        @Override
        public String GetIconURL() {
            return json.optString("icon_url");
        }

        @Override
        public String GetLocalizedDescription() {
            return json.optString("description");
        }

        /**
         * The amount is in hundredths: a price_amount of 199 with price_currency "USD" becomes
         * 1.99 formatted in the device's default locale. An amount of 0, which includes a missing
         * or non-numeric field, gives null.
         */
        @Override
        public String GetLocalizedPrice() {
            int amount = getPriceAmount();
            if (amount == 0) {
                return null;
            }

            NumberFormat format = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws IllegalArgumentException unless price_currency is a
            // valid ISO 4217 code.
            Currency currency = Currency.getInstance(GetCurrencyCode());
            format.setCurrency(currency);
            return format.format(new BigDecimal(amount).movePointLeft(2));
        }
    

        @Override
        public String GetLocalizedTitle() {
            return json.optString("title");
        }

        @Override
        public Object GetNativeObject() {
            return json;
        }

        int getPriceAmount() {
            return json.optInt("price_amount");
        }
    }

    /**
     * Request state holder used for purchases, pay results and restores; it starts in
     * KD_STORE_PURCHASING and changes only through fail and succeed.
     */
    static class JsonRequest extends KDNativeStore.Request {
        final String productId;
        final String orderId;

        private int state = KD_STORE_PURCHASING;
        private Object receipt = null;
        private String error = null;

        JsonRequest(String productId, String orderId) {
            this.productId = productId;
            this.orderId = orderId;
        }

        @Override
        public String GetLocalizedError() {
            return error;
        }

        @Override
        public Object GetNativeObject() {
            return receipt;
        }

        @Override
        public String GetOrderID() {
            return orderId;
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        /**
         * A receipt is given only for purchased or restored requests and only when it is a String,
         * so a restore with a null receipt returns null.
         */
        @Override
        public String GetReceipt() {
            if (state != KD_STORE_PURCHASED && state != KD_STORE_RESTORED) {
                return null;
            }

            return receipt instanceof String ? (String)receipt : null;
        }

        @Override
        public int GetState() {
            return state;
        }

        /**
         * fail drops any receipt and succeed drops any error, so a request never holds both.
         */
        final void fail(int state, String error) {
            this.state = state;
            this.error = error;
            this.receipt = null;
        }

        final void succeed(int state, Object receipt) {
            this.state = state;
            this.receipt = receipt;
            this.error = null;
        }
    }
}

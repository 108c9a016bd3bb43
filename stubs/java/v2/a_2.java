// Stand-in for the Jinke payment SDK's entry point (v2.a_2, named as the app calls it), which no registry serves.
package v2;

import org.json.JSONException;
import org.json.JSONObject;

// Nothing can be paid here: each payment answers the listener at once, cancelled by default.
public class a_2 {
    // Test hook: how the next payments end: 0 success, 1 failure, anything else cancelled.
    public static int testPayResult = 3;

    private static w2.a_2 s_Listener;

    // Sets the listener that payment results go to.
    public static void M(w2.a_2 listener) {
        s_Listener = listener;
    }

    // Starts a payment of amount (minor units) for a product and order of the game's own.
    public static void K(String productId, String orderId, String extra, int amount, String currency,
                         int count, String roleId, String serverId, String roleName,
                         int roleCreateTime, int roleLevel, int serverNumber, String ext, String productName) {
        w2.a_2 listener = s_Listener;
        if (listener == null) {
            return;
        }
        String message;
        try {
            message = new JSONObject().put("cp_order_id", orderId).put("iap_id", productId)
                    .put("amount", amount).put("currency", currency).put("count", count).toString();
        } catch (JSONException e) {
            listener.b(0, e.toString());
            return;
        }
        if (testPayResult == 0) {
            listener.a(0, message);
        } else if (testPayResult == 1) {
            listener.b(0, message);
        } else {
            listener.c(0, message);
        }
    }
}

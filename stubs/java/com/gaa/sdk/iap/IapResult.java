// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

public class IapResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_DISCONNECTED = 2;
    public static final int RESULT_SERVICE_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final int responseCode;
    private final String message;

    public IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() { return responseCode; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return responseCode == RESULT_OK; }

    @Override
    public String toString() { return "IapResult(" + responseCode + ", " + message + ")"; }
}

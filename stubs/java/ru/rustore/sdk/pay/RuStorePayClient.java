// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.Purchase;

public final class RuStorePayClient {
    // Test hook: the products the store holds (empty by default).
    public static final List<Product> products = new ArrayList<>();
    // Test hook: the paid purchases the store holds (none by default).
    public static final List<Purchase> purchases = new ArrayList<>();

    public static final class Companion {
        private static final RuStorePayClient instance = new RuStorePayClient();

        public static RuStorePayClient getInstance() { return instance; }
    }

    private final PurchaseInteractor purchaseInteractor = new PurchaseInteractor();
    private final ProductInteractor productInteractor = new ProductInteractor();
    private final IntentInteractor intentInteractor = new IntentInteractor();

    private RuStorePayClient() {}

    public PurchaseInteractor getPurchaseInteractor() { return purchaseInteractor; }
    public ProductInteractor getProductInteractor() { return productInteractor; }
    public IntentInteractor getIntentInteractor() { return intentInteractor; }
}

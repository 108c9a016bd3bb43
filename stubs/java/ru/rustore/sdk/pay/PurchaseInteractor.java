// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay;

import java.util.List;
import java.util.concurrent.CancellationException;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.ProductPurchaseStatus;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.SdkTheme;

// Unpaid: purchases are available to try, every purchase is cancelled and the store holds none unless a test adds one.
public final class PurchaseInteractor {
    PurchaseInteractor() {}

    public Task<PurchaseAvailabilityResult> getPurchaseAvailability() {
        return new Task<>(new PurchaseAvailabilityResult.Available(), null);
    }

    public Task<ProductPurchaseResult> purchase(ProductPurchaseParams params, PreferredPurchaseType preferredType, SdkTheme theme, Object options) {
        return new Task<>(null, new CancellationException("Purchase of " + params.productId.getValue() + " cancelled"));
    }

    public Task<Void> confirmTwoStepPurchase(PurchaseId purchaseId, String developerPayload) {
        return new Task<>(null, new IllegalStateException("No purchase " + purchaseId.getValue()));
    }

    public Task<List<Purchase>> getPurchases(ProductType productType, ProductPurchaseStatus status, PurchaseType purchaseType) {
        return new Task<>(List.copyOf(RuStorePayClient.purchases), null);
    }
}

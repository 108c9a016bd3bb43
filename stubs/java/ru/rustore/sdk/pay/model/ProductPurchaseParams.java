// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

public final class ProductPurchaseParams {
    public final ProductId productId;

    public ProductPurchaseParams(ProductId productId, Integer quantity, OrderId orderId, String developerPayload, String appUserId, String appUserEmail) {
        this.productId = productId;
    }
}

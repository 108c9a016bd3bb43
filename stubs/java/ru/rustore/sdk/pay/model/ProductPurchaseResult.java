// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

// The outcome of a paid purchase; the stand-in never produces one.
public interface ProductPurchaseResult {
    boolean getSandbox();
    OrderId getOrderId();
    PurchaseId getPurchaseId();
    ProductId getProductId();
    InvoiceId getInvoiceId();
    PurchaseType getPurchaseType();
}

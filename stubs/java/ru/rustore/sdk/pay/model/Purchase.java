// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

// A purchase the store holds; the stand-in holds none unless a test adds one.
public interface Purchase {
    OrderId getOrderId();
    PurchaseId getPurchaseId();
    PurchaseType getPurchaseType();
}

// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

public abstract class PurchaseAvailabilityResult {
    public static final class Available extends PurchaseAvailabilityResult {}
    public static final class Unavailable extends PurchaseAvailabilityResult {}
}

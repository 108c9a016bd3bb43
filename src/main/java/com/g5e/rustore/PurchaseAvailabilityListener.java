/*
 * Acts as the success listener for two kinds of store results and routes them by runtime type: a
 * PurchaseAvailabilityResult goes to onPurchaseAvailability, and anything else is taken as the
 * list of purchases for onPurchasesLoaded.
 */
package com.g5e.rustore;

import java.util.List;

import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;

/**
 * Takes either the purchase availability or the loaded purchases, and tells them apart by type.
 */
public final class PurchaseAvailabilityListener implements OnSuccessListener<Object>
{
    public final KDStore store;

    public PurchaseAvailabilityListener(KDStore store)
    {
        this.store = store;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object result)
    {
        // A null result also takes the list branch, since instanceof is false for null.
        if (result instanceof PurchaseAvailabilityResult)
            store.onPurchaseAvailability((PurchaseAvailabilityResult) result);
        else
            store.onPurchasesLoaded((List<Purchase>) result);
    }
}

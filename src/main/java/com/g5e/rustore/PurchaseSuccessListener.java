/*
 * Ties one PurchaseRequest to a success callback, so that the static KDStore.onPurchaseSucceeded
 * learns which request the ProductPurchaseResult belongs to; because the request is fixed at
 * construction, each request needs its own listener.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;

/**
 * Records a successful purchase result on its request.
 */
public final class PurchaseSuccessListener implements OnSuccessListener<ProductPurchaseResult>
{
    public final KDStore.PurchaseRequest request;

    public PurchaseSuccessListener(KDStore.PurchaseRequest request)
    {
        this.request = request;
    }

    @Override
    public void onSuccess(ProductPurchaseResult result)
    {
        KDStore.onPurchaseSucceeded(request, result);
    }
}

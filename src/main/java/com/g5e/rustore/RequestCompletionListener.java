/*
 * Sends the completion of a purchase or a restore back to the store instance and passes the
 * Throwable on unchanged; the handler that runs depends only on the request's productId.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnCompletionListener;

/**
 * Completes a purchase or a restore request. A restore request is the one without a product id.
 */
public final class RequestCompletionListener implements OnCompletionListener
{
    public final KDStore store;
    public final KDStore.PurchaseRequest request;

    public RequestCompletionListener(KDStore store, KDStore.PurchaseRequest request)
    {
        this.store = store;
        this.request = request;
    }

    @Override
    public void onComplete(Throwable cause)
    {
        // A request built without a product id is always reported through onRestoreCompleted, even
        // if it was started as a purchase.
        if (request.productId == null)
            store.onRestoreCompleted(request, cause);
        else
            store.onPurchaseCompleted(request, cause);
    }
}

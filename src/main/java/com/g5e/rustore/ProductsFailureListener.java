/*
 * Forwards a failed product load to KDStore.onProductsFailed, so the caller's consumer receives
 * null instead of a product array.
 */
package com.g5e.rustore;

import androidx.core.util.Consumer;

import com.g5e.KDNativeStore;

import ru.rustore.sdk.core.tasks.OnFailureListener;

public final class ProductsFailureListener implements OnFailureListener
{
    public final Consumer<KDNativeStore.Product[]> callback;

    public ProductsFailureListener(Consumer<KDNativeStore.Product[]> callback)
    {
        this.callback = callback;
    }

    @Override
    public void onFailure(Throwable throwable)
    {
        KDStore.onProductsFailed(callback, throwable);
    }
}

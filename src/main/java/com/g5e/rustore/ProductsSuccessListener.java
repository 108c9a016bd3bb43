/*
 * Forwards a successful product load to KDStore.onProductsLoaded, keeping the requested ID array
 * so the consumer gets products in the order requested, with null where the SDK returned no match.
 */
package com.g5e.rustore;

import androidx.core.util.Consumer;

import com.g5e.KDNativeStore;

import java.util.List;

import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.pay.model.Product;

public final class ProductsSuccessListener implements OnSuccessListener<List<Product>>
{
    public final String[] productIds;
    public final Consumer<KDNativeStore.Product[]> callback;

    public ProductsSuccessListener(String[] productIds, Consumer<KDNativeStore.Product[]> callback)
    {
        this.productIds = productIds;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<Product> products)
    {
        KDStore.onProductsLoaded(productIds, callback, products);
    }
}

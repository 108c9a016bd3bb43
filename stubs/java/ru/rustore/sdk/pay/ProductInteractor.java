// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;

public final class ProductInteractor {
    ProductInteractor() {}

    // Answers the held products whose ids were asked for.
    public Task<List<Product>> getProducts(List<ProductId> productIds) {
        final List<Product> found = new ArrayList<>();
        for (Product product : RuStorePayClient.products) {
            if (productIds.contains(product.getProductId())) found.add(product);
        }
        return new Task<>(found, null);
    }
}

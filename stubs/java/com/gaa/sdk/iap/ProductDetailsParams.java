// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsParams {
    private List<String> productIdList = new ArrayList<>();
    private String productType;

    public static Builder newBuilder() { return new Builder(); }

    public List<String> getProductIdList() { return productIdList; }
    public String getProductType() { return productType; }

    public static class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        public Builder setProductIdList(List<String> productIdList) { params.productIdList = new ArrayList<>(productIdList); return this; }
        public Builder setProductType(String productType) { params.productType = productType; return this; }
        public ProductDetailsParams build() { return params; }
    }
}

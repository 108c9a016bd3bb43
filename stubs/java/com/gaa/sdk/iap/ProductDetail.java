// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap), which no registry serves: only the members the app calls.
package com.gaa.sdk.iap;

public class ProductDetail {
    private final String productId, title, price, priceCurrencyCode;

    public ProductDetail(String productId, String title, String price, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() { return productId; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
}

// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

public final class Product {
    public record Title(String value) { public String getValue() { return value; } }
    public record Description(String value) { public String getValue() { return value; } }
    public record AmountLabel(String value) { public String getValue() { return value; } }
    public record Currency(String value) { public String getValue() { return value; } }
    public record Url(String value) { public String getValue() { return value; } }

    private final ProductId productId;
    private final ProductType type;
    private final Title title;
    private final Description description;
    private final AmountLabel amountLabel;
    private final Currency currency;
    private final Url imageUrl;

    // description may be null
    public Product(ProductId productId, ProductType type, String title, String description, String amountLabel, String currency, String imageUrl) {
        this.productId = productId;
        this.type = type;
        this.title = new Title(title);
        this.description = description != null ? new Description(description) : null;
        this.amountLabel = new AmountLabel(amountLabel);
        this.currency = new Currency(currency);
        this.imageUrl = new Url(imageUrl);
    }

    public ProductId getProductId() { return productId; }
    public ProductType getType() { return type; }
    public Title getTitle() { return title; }
    public Description getDescription() { return description; }
    public AmountLabel getAmountLabel() { return amountLabel; }
    public Currency getCurrency() { return currency; }
    public Url getImageUrl() { return imageUrl; }
}

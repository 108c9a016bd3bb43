// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay.model;

public record InvoiceId(String value) {
    public String getValue() { return value; }
}

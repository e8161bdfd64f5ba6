package com.inapp.billing.util;

/**
 * Stand-in for the in-app billing helper's purchase record: the SKU that was bought.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

package com.brirozo.ultimatecardock.billing;

import java.util.Map;

/**
 * Part of the billing stand-in (see BillingHelper): what the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases;

    public Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

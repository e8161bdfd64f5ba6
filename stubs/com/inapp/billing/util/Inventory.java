package com.inapp.billing.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper's inventory: the SKUs the user owns.
 */
public class Inventory {

    private final Set<String> ownedSkus = new HashSet<>();

    Inventory(String ownedSku) {
        if (ownedSku != null) ownedSkus.add(ownedSku);
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}

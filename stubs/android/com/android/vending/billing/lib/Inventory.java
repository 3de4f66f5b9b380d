/*
 * Stand-in for the inventory of Google's in-app billing v3 sample helper. Only the member the
 * project calls. The billing stand-in hands out only empty inventories: nothing is owned.
 */
package com.android.vending.billing.lib;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** The purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

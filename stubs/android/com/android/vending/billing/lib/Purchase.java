/*
 * Stand-in for the purchase record of Google's in-app billing v3 sample helper. Only the members
 * the project calls. The billing stand-in never creates one: nothing is ever purchased.
 */
package com.android.vending.billing.lib;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    /**
     * The sample's Purchase instead parses these from the purchase JSON and a signature.
     */
    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }
}

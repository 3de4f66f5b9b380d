/*
 * Stand-in for Google's in-app billing v3 sample helper (a modified copy of it, no published
 * artifact; the v3 AIDL billing API is retired). Only the members the project calls. It answers
 * unpaid: setup reports the billing service unavailable, a purchase flow fails with the same
 * answer, inventories are empty and the service lists no product details.
 */
package com.android.vending.billing.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {
    /** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE of the v3 API. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private final IInAppBillingService service = (apiVersion, packageName, type, skusBundle) -> {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    };

    public IabHelper(Context context, String base64PublicKey) {
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    /** Setup never succeeds. */
    public boolean isSetup() {
        return false;
    }

    public IInAppBillingService getService() {
        return service;
    }

    /**
     * Here and in queryInventoryAsync the failure goes to the listener; the sample helper throws
     * IllegalStateException instead, since setup has not succeeded.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(unavailable(), null);
        }
    }

    /** No purchase flow is ever started, so no result is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (listener != null) {
            listener.onQueryInventoryFinished(unavailable(), new Inventory());
        }
    }

    public void dispose() {
    }
}

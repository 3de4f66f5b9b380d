/*
 * Base activity that adds in-app billing through PurchaseHelper. onCreate creates the helper only
 * when billing is available and starts setup; a successful setup refreshes the inventory.
 * startPurchase stores the book and launches the flow with its lower-cased id as the product id.
 * The purchase result is routed back to the helper, which calls onIabPurchaseFinished, and
 * subclasses learn the outcome through onPurchaseSucceeded or onPurchaseCancelled.
 */
package com.taldaro.container;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.lib.IabHelper;
import com.android.vending.billing.lib.IabResult;
import com.android.vending.billing.lib.Purchase;
import com.taldaro.StoragePaths;
import com.taldaro.container.model.Book2;
import com.taldaro.container.res.R;

import java.util.ArrayList;
import java.util.Locale;

public abstract class AbsPurchaseActivity extends AppCompatActivity implements IabHelper.OnIabPurchaseFinishedListener {
    private PurchaseHelper billingHelper;

    public abstract void onPurchaseCancelled();

    public abstract void onPurchaseSucceeded(Book2 book2);

    private void onSetupFinished(IabResult iabResult) {
        PurchaseHelper purchaseHelper;
        // Only a successful setup refreshes inventory, which PurchaseHelper later uses to mark
        // products as owned.
        if (iabResult != null && iabResult.isSuccess() && (purchaseHelper = this.billingHelper) != null) {
            purchaseHelper.refreshInventory();
        }
    }

    public void startPurchase(Book2 book2) {
        PurchaseHelper purchaseHelper = this.billingHelper;
        if (purchaseHelper != null && purchaseHelper.isSetup()) {
            // The book is stored before launching because the result callback only carries a
            // Purchase. matchesSelectedSku compares against this book's id when no SKU was set.
            this.billingHelper.setSelectedItem(book2);
            // The empty string is passed as the developer payload.
            this.billingHelper.launchPurchaseFlow(this, book2.bookId.toLowerCase(Locale.US), PurchaseHelper.REQUEST_CODE_PURCHASE, this, "");
        } else {
            // When billing is missing or setup has not finished, the user sees a toast and no
            // purchase callback runs.
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    public void requestProductDetails(ArrayList<String> arrayList) {
        PurchaseHelper purchaseHelper = this.billingHelper;
        if (purchaseHelper != null) {
            purchaseHelper.fetchProductDetails(this, arrayList);
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == PurchaseHelper.REQUEST_CODE_PURCHASE) {
            PurchaseHelper purchaseHelper = this.billingHelper;
            // super runs only when the helper does not consume the result.
            if (purchaseHelper != null && !purchaseHelper.handleActivityResult(i, i2, intent)) {
                super.onActivityResult(i, i2, intent);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        if (PurchaseHelper.isBillingAvailable(this)) {
            this.billingHelper = new PurchaseHelper(this, getString(R.string.billing_key));
            // Billing debug logs are on only for debuggable builds.
            this.billingHelper.enableDebugLogging(StoragePaths.getAppMode(this) == StoragePaths.MODE_DEBUG);
            this.billingHelper.startSetup(result -> onSetupFinished(result));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PurchaseHelper purchaseHelper = this.billingHelper;
        // dispose is called only on a helper that finished setup. The reference is dropped either
        // way, so later calls see null and skip billing.
        if (purchaseHelper != null && purchaseHelper.isSetup()) {
            this.billingHelper.dispose();
        }
        this.billingHelper = null;
    }

    @Override
    public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
        PurchaseHelper purchaseHelper;
        int response = iabResult.getResponse();
        // 0 = purchase succeeded, 7 = item already owned
        boolean purchased = (response == 0 || response == 7) && purchase != null && (purchaseHelper = this.billingHelper) != null && purchaseHelper.matchesSelectedSku(purchase.getSku());
        // A success code still counts as cancelled when the SKU does not match. For example,
        // response 0 for b2 while book b1 is selected calls onPurchaseCancelled.
        if (purchased) {
            onPurchaseSucceeded(this.billingHelper.getSelectedItem());
        } else {
            onPurchaseCancelled();
        }
    }
}

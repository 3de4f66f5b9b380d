/*
 * Extends IabHelper with state for one purchase at a time and a background price lookup. It keeps
 * the selected book, plus an optional SKU and payload, so matchesSelectedSku can check a returned
 * purchase. refreshInventory caches the owned inventory through inventoryListener.
 * fetchProductDetails runs ProductDetailsTask, which queries the billing service in batches, pairs
 * each price with an owned flag taken from the cached inventory, and posts the map on the
 * EventBus.
 */
package com.taldaro.container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.lib.IabHelper;
import com.android.vending.billing.lib.IabResult;
import com.android.vending.billing.lib.Inventory;
import com.android.vending.billing.lib.Purchase;
import com.taldaro.container.model.Book2;
import com.taldaro.container.model.SettingMap;
import com.taldaro.container.model.SettingValue;
import com.taldaro.container.request.Requests;
import com.taldaro.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper extends IabHelper {
    public static final int REQUEST_CODE_PURCHASE = 10001;
    private static final int BILLING_API_VERSION = 3;
    private Inventory inventory;
    private Book2 selectedItem;
    private String selectedSku;
    private String developerPayload;
    /**
     * A failed query keeps the previous inventory, so owned flags reflect the last successful
     * query, or none if no query has succeeded.
     */
    private QueryInventoryFinishedListener inventoryListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
            if (iabResult != null && iabResult.isSuccess()) {
                PurchaseHelper.this.inventory = inventory;
            }
        }
    };

    /**
     * Each instance runs once. onPreExecute fetches the service on the main thread, doInBackground
     * fills results on a worker thread, and onPostExecute posts them.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProductDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each getSkuDetails request carries at most this many ids.
         */
        private static final int BATCH_SIZE = 20;
        private IInAppBillingService service;
        private String packageName;
        private ArrayList<String> skus;
        private SettingMap results;

        public ProductDetailsTask(Context context, ArrayList<String> arrayList) {
            this.packageName = context.getPackageName();
            this.skus = arrayList;
            this.results = new SettingMap();
        }

        private ArrayList<String> queryDetailsBatch(ArrayList<String> arrayList) {
            if (arrayList != null && arrayList.size() > 0) {
                Bundle bundle = new Bundle();
                try {
                    bundle.putStringArrayList("ITEM_ID_LIST", arrayList);
                    // 3 matches BILLING_API_VERSION, and inapp restricts the lookup to one-time
                    // products. A remote failure returns null, which skips that batch.
                    return this.service.getSkuDetails(3, this.packageName, "inapp", bundle).getStringArrayList("DETAILS_LIST");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private ArrayList<String> copySubList(ArrayList<String> arrayList, int i, int i2) {
            // subList returns a List view, and putStringArrayList needs an ArrayList, so the range
            // is copied.
            return new ArrayList<>(arrayList.subList(i, i2));
        }

        // Queries SKU details in batches of BATCH_SIZE; a batch that fails to parse is retried
        @Override
        protected Void doInBackground(Void... params) {
            // For 45 SKUs the windows are [0,20), [20,40) and [40,45). After the last one, i
            // becomes 60 while min stays 45, which ends the loop. An empty list gives min 0, so no
            // request is made.
            int min = Math.min(BATCH_SIZE, this.skus.size());
            int i = 0;
            while (min > i) {
                try {
                    ArrayList<String> queryDetailsBatch = queryDetailsBatch(copySubList(this.skus, i, min));
                    if (queryDetailsBatch != null) {
                        Iterator<String> detailsIterator = queryDetailsBatch.iterator();
                        while (detailsIterator.hasNext()) {
                            JSONObject detailsJson = new JSONObject(detailsIterator.next());
                            String productId = detailsJson.getString("productId");
                            String price = detailsJson.getString("price");
                            Purchase purchase;
                            // A product counts as owned only when the cached inventory holds a
                            // purchase for its id with state 0. With no inventory, each product is
                            // reported as not owned.
                            boolean owned = inventory != null && (purchase = inventory.getPurchase(productId)) != null && purchase.getPurchaseState() == 0;
                            this.results.put(productId, new SettingValue(price, owned));
                        }
                    }
                    i += 20;
                    min = Math.min(min + BATCH_SIZE, this.skus.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and posts whatever was collected. The map is empty if no
            // batch returned details.
            EventBus.post(new Requests.SettingsHolder(this.results));
        }

        @Override
        protected void onPreExecute() {
            // Read here, on the main thread, before doInBackground uses the service.
            this.service = PurchaseHelper.this.getService();
        }
    }

    public PurchaseHelper(Context context, String str) {
        super(context, str);
    }

    public static boolean isBillingAvailable(Context context) {
        // The bind intent is pinned to the billing package. The result is false when the context
        // or its package manager is null, or when the service query returns null.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return (context == null || context.getPackageManager() == null || context.getPackageManager().queryIntentServices(intent, 0) == null) ? false : true;
    }

    public Book2 getSelectedItem() {
        return this.selectedItem;
    }

    public String getSelectedSku() {
        return this.selectedSku;
    }

    public void fetchProductDetails(Context context, ArrayList<String> arrayList) {
        new ProductDetailsTask(context, arrayList).execute(new Void[0]);
    }

    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    public boolean matchesSelectedSku(String str) {
        // A set SKU takes precedence over the book id. Both comparisons ignore case under
        // Locale.US, so B12 matches a selected id of b12. Null input, or neither SKU nor id set,
        // gives false.
        if (str != null) {
            if (this.selectedSku != null) {
                return str.toLowerCase(Locale.US).equals(this.selectedSku.toLowerCase(Locale.US));
            }
            Book2 book2 = this.selectedItem;
            if (book2 != null && book2.bookId != null) {
                return str.toLowerCase(Locale.US).equals(this.selectedItem.bookId.toLowerCase(Locale.US));
            }
        }
        return false;
    }

    public void refreshInventory() {
        if (isSetup()) {
            // Before setup finishes this does nothing, leaving the cached inventory unchanged.
            queryInventoryAsync(this.inventoryListener);
        }
    }

    public void setSelectedItem(Book2 book2) {
        this.selectedItem = book2;
    }

    public void setSkuAndPayload(String str, String str2) {
        // Once set, selectedSku replaces the book id in matchesSelectedSku until it is changed
        // again.
        this.selectedSku = str;
        this.developerPayload = str2;
    }
}

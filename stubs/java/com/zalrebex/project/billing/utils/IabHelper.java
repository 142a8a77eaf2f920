// Stand-in for the Play in-app billing v3 helper (IabHelper of the IAB sample code). The Play
// store's billing service is not to be had here, so billing is unavailable: setup, queries and
// purchases all answer BILLING_UNAVAILABLE and nothing is ever owned or paid. Only a test's own
// call to setStoreForTest gives it a store (products and purchases held in memory).
package com.zalrebex.project.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static Inventory store;
    private static int tokenCount;

    /** Tests only: the store to answer from; null (the default) means billing is unavailable. */
    public static void setStoreForTest(Inventory testStore) {
        store = testStore;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(store != null ? ok() : unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(store != null ? ok() : unavailable(), store);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (store == null) {
            listener.onIabPurchaseFinished(unavailable(), null);
        } else if (store.getSkuDetails(sku) == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable"), null);
        } else {
            Purchase purchase = new Purchase(sku, "test-token-" + (++tokenCount), extraData);
            store.addPurchase(purchase);
            listener.onIabPurchaseFinished(ok(), purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (store == null) {
            listener.onConsumeFinished(purchase, unavailable());
        } else if (!store.hasPurchase(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
        } else {
            store.erasePurchase(purchase.getSku());
            listener.onConsumeFinished(purchase, ok());
        }
    }

    /** Purchases finish at once here, so no activity result is ever waited for. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
    }

    private static IabResult ok() {
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "OK");
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}

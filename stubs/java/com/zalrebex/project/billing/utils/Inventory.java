// Stand-in for the Play in-app billing v3 helper (Inventory of the IAB sample code); see IabHelper.
package com.zalrebex.project.billing.utils;

import java.util.HashMap;
import java.util.Map;

/** The store's products and the user's owned purchases, by product id. */
public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }
}

/*
 * Holds billing query results in two maps keyed by SKU, one for product details and one for
 * purchases. Only this package adds entries, while callers read, test and erase them, and looking
 * up an unknown SKU returns null.
 */
package com.welberex.biglib.payments.googleplay.iabhelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, by SKU, as last queried from the billing service.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    /**
     * Keyed by the SKU inside the details, so a second entry for the same SKU replaces the first.
     */
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

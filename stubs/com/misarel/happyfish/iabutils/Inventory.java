// Stand-in for the Google Play in-app billing helper that iabutils/IabJNIHelper uses, written from
// its calls.
package com.misarel.happyfish.iabutils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases.values());
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku) {
        mPurchases.remove(sku);
    }
}

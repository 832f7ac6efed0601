/*
 * Holds purchases and item details in two maps keyed by item id. They are filled through the
 * package-private add methods and read through the lookups. Adding an entry whose id is already
 * present replaces the earlier one.
 */
package net.galnoren.android.billing.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Scans every stored purchase and keeps the ids whose item type equals the argument. Returns
     * an empty list when none match.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> list = new ArrayList<String>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType().equals(itemType))
                list.add(purchase.getSku());
        }
        return list;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}

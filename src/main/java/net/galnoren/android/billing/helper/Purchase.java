package net.galnoren.android.billing.helper;

/**
 * An owned item: its item type ("inapp" or "subs") and its SKU.
 */
public class Purchase {
    String itemType;
    String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + sku;
    }
}

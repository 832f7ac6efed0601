package net.galnoren.android.billing.helper;

/**
 * What the store tells of one SKU.
 */
public class SkuDetails {
    String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

// Stand-in for Amazon In-App Purchasing v1's catalogue item.
package com.amazon.inapp.purchasing;

/**
 * getItemType returns a String here, not the SDK's Item.ItemType enum.
 */
public class Item {
    private final String mSku;
    private final String mTitle;
    private final String mItemType;
    private final String mPrice;
    private final String mDescription;

    Item(String sku, String title, String itemType, String price, String description) {
        mSku = sku;
        mTitle = title;
        mItemType = itemType;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}

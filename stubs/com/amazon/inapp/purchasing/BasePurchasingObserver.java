// Stand-in for Amazon In-App Purchasing v1's observer base: the callbacks PurchasingManager answers through.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    protected final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }
}

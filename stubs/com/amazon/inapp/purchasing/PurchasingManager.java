// Stand-in for Amazon In-App Purchasing v1: there is no store here, so every purchase answers FAILED
// (nothing is paid) for the one local user; answers arrive on the main thread as the SDK's do.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

public class PurchasingManager {
    static final String LOCAL_USER = "local-user";
    private static BasePurchasingObserver sObserver;
    private static int sRequests;

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String id = "request-" + (++sRequests);
        post(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return id;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String id = "request-" + (++sRequests);
        post(new Runnable() {
            public void run() {
                // Always FAILED, whatever the SKU; Amazon's SDK reports the store's outcome.
                sObserver.onPurchaseResponse(new PurchaseResponse(id, LOCAL_USER, PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return id;
    }

    /** No purchase was ever made here, so there are no updates to report. */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        // Posts no answer, unlike Amazon's SDK, which calls onPurchaseUpdatesResponse.
        return "request-" + (++sRequests);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stand-in for Amazon In-App Purchasing v1's purchase answer.
package com.amazon.inapp.purchasing;

/**
 * Carries no receipt, unlike the SDK's PurchaseResponse, which offers getReceipt.
 */
public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status) {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUserId() {
        return mUserId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}

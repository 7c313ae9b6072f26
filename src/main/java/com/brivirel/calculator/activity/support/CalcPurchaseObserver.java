/*
 * Receives Amazon in-app purchasing callbacks for the settings screen and handles each response on
 * an AsyncTask. The background step reads or stores state in Prefs, and the UI-thread step sends
 * follow-up requests or notifies the activity. The flow starts when the SDK reports it is
 * available, which triggers a user-id request. A successful id is saved and followed by a
 * purchase-updates request from an offset kept in a SharedPreferences file named after that user.
 * Item data is only logged, and a successful or already-entitled purchase ends in
 * SettingsActivity.purchaseSuccess.
 */
package com.brivirel.calculator.activity.support;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.activity.SettingsActivity;
import com.brivirel.calculator.utils.ALog;
import com.brivirel.calculator.utils.Prefs;

import java.util.Map;

public class CalcPurchaseObserver extends BasePurchasingObserver {
    /**
     * The settings screen that receives purchaseSuccess; the same activity is also handed to the
     * SDK base class as its context.
     */
    private SettingsActivity mActivity;
    private static final String TAG = CalcPurchaseObserver.class.getSimpleName();

    public CalcPurchaseObserver(SettingsActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        ALog.v(TAG, "onSdkAvailable recieved: Sandbox =" + isSandboxMode);
        // The user-id request comes first; its response, handled by GetUserIdAsyncTask, starts the
        // purchase-updates request.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        ALog.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        ALog.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        ALog.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        (new GetUserIdAsyncTask()).execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        ALog.v(TAG, "onItemDataResponse recieved");
        ALog.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        ALog.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
        (new ItemDataAsyncTask()).execute(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        ALog.v(TAG, "onPurchaseResponse recieved");
        ALog.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        (new PurchaseAsyncTask()).execute(purchaseResponse);
    }

    /**
     * Stores the user id off the UI thread, then on the UI thread requests purchase updates for
     * that user.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final GetUserIdResponse... params) {
            Boolean result = false;
            // Only the first parameter is read; each execute call in this class passes exactly one
            // response.
            final GetUserIdResponse getUserIdResponse = params[0];
            // Any status other than SUCCESSFUL leaves the stored id unchanged and yields false, so
            // no updates request follows.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                final String currentUserId = getUserIdResponse.getUserId();
                Prefs.setUserId(currentUserId);
                ALog.v(TAG, "onGetUserIdResponse: success.");
                result = true;
            } else {
                ALog.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                final String currentUserId = Prefs.getUserId();
                // The offset is read under key "offset" from a preferences file named by the user
                // id; when none is stored, the default BEGINNING makes the updates start from the
                // beginning.
                final String offset = CalcApplication.single().getSharedPreferences(currentUserId, 0).getString("offset", Offset.BEGINNING.toString());
                PurchasingManager.initiatePurchaseUpdatesRequest(
                        Offset.fromString(offset));
            }
        }
    }

    /**
     * Only logs item data; it changes no state and returns nothing.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        @Override
        protected Void doInBackground(final ItemDataResponse... params) {
            final ItemDataResponse itemDataResponse = params[0];

            switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that can not be purchased anymore
                    for (final String s : itemDataResponse.getUnavailableSkus()) {
                        ALog.v(TAG, "Unavailable SKU:" + s);
                    }
                // There is no break after the unavailable SKUs are logged, so that case falls
                // through here and the available items are logged too.
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    for (final String key : items.keySet()) {
                        Item i = items.get(key);
                        ALog.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }

                    break;
                // Failed or other statuses are ignored.
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Maps the purchase status to a boolean in the background, and on the UI thread notifies the
     * activity when the result is true.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            Boolean result = false;
            final PurchaseResponse purchaseResponse = params[0];
            String currentUserId;
            currentUserId = Prefs.getUserId();
            // When the purchase belongs to a user other than the stored one, that user becomes
            // current. A purchase-updates request is then sent from the offset under key
            // "amazonUid" in the new user's preferences file, or from BEGINNING if that key is
            // absent.
            if (!purchaseResponse.getUserId().equals(currentUserId)) {
                Prefs.setUserId(purchaseResponse.getUserId());
                PurchasingManager.initiatePurchaseUpdatesRequest(
                        Offset.fromString(CalcApplication.single().getSharedPreferences(
                                Prefs.getUserId(),
                                0).getString("amazonUid",
                                Offset.BEGINNING.toString())));
            }

            // SUCCESSFUL and ALREADY_ENTITLED both count as success; FAILED, INVALID_SKU and any
            // other status leave the result false.
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    result = true;
                    break;
                case ALREADY_ENTITLED:
                    result = true;
                    break;
                case FAILED:
                    ALog.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
                    result = false;
                    break;
                case INVALID_SKU:
                    result = false;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so purchaseSuccess is called on the activity's
            // main thread.
            if(result) {
                ALog.v(TAG, "On Post Execute success");
                mActivity.purchaseSuccess();
            } else {
                ALog.v(TAG, "On Post Execute fail");
            }
            super.onPostExecute(result);
        }
    }
}

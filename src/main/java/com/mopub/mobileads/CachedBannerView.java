package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.factories.CustomEventBannerAdapterFactory;

import java.util.Map;

/**
 * Holds two adapters: the one now loading at index 0 and the previous one at index 1.
 */
public class CachedBannerView extends MoPubView {

    private static final int ACTUAL_BANNER_ADAPTER = 0;
    private static final int CACHED_BANNER_ADAPTER = 1;

    protected CustomEventBannerAdapter[] mCustomEventBannerAdapters;

    //Flag to check whether InMobi has been initialized or not
    public static boolean isInMobiInitialized = false;

    public CachedBannerView(Context context) {
        super(context);
        mCustomEventBannerAdapters = new CustomEventBannerAdapter[2];
    }

    public CachedBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCustomEventBannerAdapters = new CustomEventBannerAdapter[2];
    }

    @Override
    protected void adLoaded() {
        // Clean up the last cached adapter the moment the current ad is loaded
        if (mCustomEventBannerAdapters[CACHED_BANNER_ADAPTER] != null) {
            mCustomEventBannerAdapters[CACHED_BANNER_ADAPTER].invalidate();
            mCustomEventBannerAdapters[CACHED_BANNER_ADAPTER] = null;
        }
        // The cached adapter is invalidated before the parent handles the load, so the old banner
        // is released only once a replacement exists.
        super.adLoaded();
    }

    @Override
    protected void loadCustomEvent(String adapterClassName, Map<String, String> serverExtras) {
        if (mAdViewController == null) {
            return;
        }

        if (TextUtils.isEmpty(adapterClassName)) {
            MoPubLog.d("Couldn't invoke custom event because the server did not specify one.");
            // Both slots are left untouched here, so the banner already shown stays in place.
            loadFailUrl(MoPubErrorCode.ADAPTER_NOT_FOUND);
            return;
        }

        // Keep the current adapter in the cached slot until the new ad has loaded.
        if (mCustomEventBannerAdapters != null) {
            if (mCustomEventBannerAdapters[CACHED_BANNER_ADAPTER] != null && mCustomEventBannerAdapters[ACTUAL_BANNER_ADAPTER] != null) {
                // The last load never ended in adLoaded(): its adapter is released, and the banner
                // still showing stays in the cached slot.
                mCustomEventBannerAdapters[ACTUAL_BANNER_ADAPTER].invalidate();
            } else {
                // The banner that is showing moves to the cached slot, so it stays alive while the
                // new adapter loads; it is released in adLoaded().
                mCustomEventBannerAdapters[CACHED_BANNER_ADAPTER] = mCustomEventBannerAdapters[ACTUAL_BANNER_ADAPTER];
            }
        }
        MoPubLog.d("Loading custom event adapter.");
        mCustomEventBannerAdapters[ACTUAL_BANNER_ADAPTER] = CustomEventBannerAdapterFactory.create(this,
                adapterClassName,
                serverExtras,
                mAdViewController.getBroadcastIdentifier(),
                mAdViewController.getAdReport());
        mCustomEventBannerAdapters[ACTUAL_BANNER_ADAPTER].loadAd();
    }

    @Override
    public void forceRefresh() {
        super.forceRefresh();

        // Invalidate any outstanding custom events and release them.
        for (int i = 0; i < mCustomEventBannerAdapters.length; i++) {
            if (mCustomEventBannerAdapters[i] != null) {
                mCustomEventBannerAdapters[i].invalidate();
                mCustomEventBannerAdapters[i] = null;
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        // Both slots are released, so no adapter outlives the view.
        for (int i = 0; i < mCustomEventBannerAdapters.length; i++) {
            if (mCustomEventBannerAdapters[i] != null) {
                mCustomEventBannerAdapters[i].invalidate();
                mCustomEventBannerAdapters[i] = null;
            }
        }
    }
}

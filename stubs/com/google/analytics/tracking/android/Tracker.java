// Stand-in for Google Analytics v3's Tracker: records the fields and hits it is given to the log, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void set(String key, String value) {
        // Discarded; real Tracker adds it to later hits.
        Log.i("Tracker", mTrackingId + " " + key + "=" + value);
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", mTrackingId + " send " + params);
    }
}

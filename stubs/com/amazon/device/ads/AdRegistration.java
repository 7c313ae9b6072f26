// Stand-in for Amazon's ad SDK registration: no ad network is rebuilt; it records the key to the log.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

public class AdRegistration {
    public static void setAppKey(String appKey) {
        // Only logs the key; Amazon's SDK stores it.
        Log.i("AdRegistration", "app key " + appKey);
    }

    public static void registerApp(Context context) {
        Log.i("AdRegistration", "registered " + context.getPackageName());
    }
}

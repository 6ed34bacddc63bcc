// Stand-in for the AppsFlyer attribution SDK: logs the key and events; nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerStandIn";

    public static void setAppsFlyerKey(String key) {
        Log.d(TAG, "setAppsFlyerKey: " + key);
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking: " + context.getPackageName());
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, "sendTrackingWithEvent: " + eventName + " = " + eventValue);
    }
}

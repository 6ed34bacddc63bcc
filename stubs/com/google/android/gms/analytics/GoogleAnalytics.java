// Stand-in for Google Analytics v4's GoogleAnalytics: hands out trackers that only log; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(int configResId) {
        Log.d(Tracker.TAG, "newTracker: configuration 0x" + Integer.toHexString(configResId));
        // The configuration resource is never read here.
        return new Tracker();
    }
}

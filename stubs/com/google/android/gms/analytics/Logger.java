// Stand-in for Google Analytics v4's Logger: logs the level it is given.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    public void setLogLevel(int level) {
        Log.d(Tracker.TAG, "setLogLevel: " + level);
    }
}

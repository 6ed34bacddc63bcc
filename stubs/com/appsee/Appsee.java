// Stand-in for the Appsee session-recording SDK: logs the start; nothing is recorded or sent.
package com.appsee;

import android.util.Log;

public class Appsee {

    public static void start(String apiKey) {
        Log.d("AppseeStandIn", "start: key " + apiKey);
    }
}

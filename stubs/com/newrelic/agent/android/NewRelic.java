// Stand-in for the NewRelic agent: logs that it was started; nothing is monitored or sent.
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the token only so that start can print it with the context's package name.
 */
public class NewRelic {

    private final String mToken;

    private NewRelic(String token) {
        mToken = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Context context) {
        Log.d("NewRelicStandIn", "start: token " + mToken + ", package " + context.getPackageName());
    }
}

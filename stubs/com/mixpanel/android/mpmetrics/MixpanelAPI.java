// Stand-in for Mixpanel's MixpanelAPI: logs events, super properties and identities; nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {

    private static final String TAG = "MixpanelStandIn";

    private final People mPeople = new People();

    public class People {
        public void identify(String distinctId) {
            Log.d(TAG, "people identify: " + distinctId);
        }
    }

    private MixpanelAPI(String token) {
        Log.d(TAG, "getInstance: token " + token);
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        // This makes a new object on every call, where the real getInstance reuses one instance
        // per token.
        return new MixpanelAPI(token);
    }

    public void track(String eventName, JSONObject properties) {
        Log.d(TAG, "track: " + eventName + " " + properties);
    }

    public void registerSuperProperties(JSONObject superProperties) {
        Log.d(TAG, "registerSuperProperties: " + superProperties);
    }

    public void identify(String distinctId) {
        Log.d(TAG, "identify: " + distinctId);
    }

    public People getPeople() {
        return mPeople;
    }

    public void flush() {
        Log.d(TAG, "flush");
    }
}

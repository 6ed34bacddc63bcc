// Stand-in for Google Cloud Messaging: a registration id for this install and the message type of a push broadcast; no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * A push reaches the app as the device delivers it: a broadcast with action
 * com.google.android.c2dm.intent.RECEIVE to the app's receiver, carrying the message's data as
 * string extras and, for a status message, the extra "message_type".
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String TAG = "GcmStandIn";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /** The registration id of this install: made on the first call and kept in the app's data. */
    public synchronized String register(String... senderIds) {
        SharedPreferences store = mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String registrationId = store.getString("registration_id", null);
        if (registrationId == null) {
            // The id is a random UUID and the sender ids only go to the log, while the real
            // register blocks on a network call.
            registrationId = UUID.randomUUID().toString();
            store.edit().putString("registration_id", registrationId).commit();
        }
        Log.d(TAG, "register " + Arrays.toString(senderIds) + ": " + registrationId);
        return registrationId;
    }

    /** "gcm" for a data message, else the status type the intent carries. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}

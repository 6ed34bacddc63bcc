/*
 * Obtains a GCM registration id, caches it in preferences together with the app version code and
 * an expiry time, and reports it to the server through SetDeviceParams. The constructor reuses the
 * stored id when the version still matches and it has not expired; otherwise it starts a
 * background thread that retries registration. That thread writes mRegId, which sendTokenToServer
 * and getRegId read from the caller's thread, and on success it sends the token before persisting
 * it. Sending is skipped while the App has no user id.
 */
package com.obdarex.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.methods.user.SetDeviceParams;
import com.obdarex.utils.VersionUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMManager {

    // app version and registration expiry time are stored each time the regId is stored
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private Context mContext;
    private GoogleCloudMessaging mGCM;
    private String mRegId;

    public GCMManager(Context context) {
        mContext = context;
        mGCM = GoogleCloudMessaging.getInstance(mContext);
        // getRegistrationId returns an empty string for a missing, outdated or expired id, and
        // that empty value starts registration.
        mRegId = getRegistrationId(context);

        if (TextUtils.isEmpty(mRegId)) {
            registerBackground();
        }
    }

    public String getRegId() {
        return mRegId;
    }

    public void sendTokenToServer() {
        // A stored id is tried first, and only if none is valid is a new registration started;
        // that thread calls this method again once it succeeds.
        if (TextUtils.isEmpty(mRegId)) {
            mRegId = getRegistrationId(mContext);
        }
        if (TextUtils.isEmpty(mRegId)) {
            registerBackground();
        } else {

            String obdarexId = ((App) mContext.getApplicationContext()).getUserId_2();
            if (!TextUtils.isEmpty(obdarexId)) {
                SetDeviceParams setDeviceParams = new SetDeviceParams(mContext, mRegId);
                setDeviceParams.setListener(new APIMethod.APIMethodListener() {
                    @Override
                    public void onPreCall() {
                    }

                    @Override
                    public void onPostCall(APIMethod method) {
                        Logger.l("GCM token sent to server");
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
                setDeviceParams.call();
            } else {
                Logger.l("ignore SetDeviceParams - no obdarexId yet");
            }
        }
    }

    private String getRegistrationId(Context context) {
        String regId = Pref.getPrefString("gmc_reg_id");
        if (TextUtils.isEmpty(regId)) {
            Logger.l("Registration not found.");
            return "";
        }

        // A version change invalidates the id: an id saved at version code 12 is dropped once the
        // app runs as 13.
        int registeredVersion = Pref.getPrefInt("app_version", Integer.MIN_VALUE);
        int currentVersion = VersionUtils.getVersionCode(context);

        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Logger.l("App version changed or registration expired.");
            return "";
        }

        return regId;
    }

    private boolean isRegistrationExpired() {

        // checks if the information is not stale.
        // register again to generate a new gcm token after some time
        long expirationTime = Pref.getPrefLong("server_exp_time");
        // Compares the current time with the expiry that setRegistrationId stored.
        boolean expired = System.currentTimeMillis() > expirationTime;
        return expired;
    }

    private void registerBackground() {

        Thread getTokenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int attempts = 0;
                // Allows up to five failed attempts, each followed by a 1500 ms sleep, so about
                // 7.5 seconds of waiting before giving up with mRegId still empty.
                while (TextUtils.isEmpty(mRegId) && attempts < 5) {

                    try {
                        mRegId = mGCM.register(SENDER_ID);
                    } catch (Exception e) {
                    }

                    if (TextUtils.isEmpty(mRegId)) {
                        Logger.l("failed to get GCM token");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        Logger.l("try again #" + (++attempts));
                    }
                }

                // mRegId is set at this point, so the sendTokenToServer call goes straight to the
                // SetDeviceParams branch.
                if (!TextUtils.isEmpty(mRegId)) {

                    // Persist the regId - no need to register again.
                    sendTokenToServer();
                    setRegistrationId(mContext, mRegId);
                }
            }
        });

        getTokenThread.start();
    }

    private void setRegistrationId(Context context, String regId) {
        int versionCode = VersionUtils.getVersionCode(context);
        Logger.l("Saving regId on app version " + versionCode);
        Pref.setPrefString("gmc_reg_id", regId);
        Pref.setPrefInt("app_version", versionCode);

        // The expiry is seven days ahead: 1000 × 3600 × 24 × 7 = 604,800,000 ms, which fits in an
        // int before being added to the long time.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Logger.l("Setting registration expiry time to " + expirationTime);
        Pref.setPrefLong("server_exp_time", expirationTime);
    }
}

/*
 * Sets up the application process: on start it initializes analytics and crash reporting,
 * preferences, an in-memory object map, upgrade and first-run defaults, then the image loader,
 * push, contacts, talk database and the shared global lists. Other code reaches these objects
 * through the application context and uses it for screen, event and Mixpanel tracking. Identity is
 * read from preferences, with the obdarex account preferred over Facebook. clearCache wipes user
 * state but keeps the version and first-run markers, so a logout does not replay upgrade or
 * first-run logic.
 */
package com.obdarex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.gcm.GCMManager;
import com.obdarex.gcm.NotificationCounterListener;
import com.obdarex.ui.SplashActivity;
import com.obdarex.utils.FileUtils;
import com.facebook.Session;
import com.lorlalia.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.newrelic.agent.android.NewRelic;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class App extends Application {

    public static final boolean FULL_VERSION = true;
    public static final boolean AMAZON = false;
    public static final boolean DEBUG_LOGIN = false;

    /**
     * Keys for the in-memory object map behind setObject and getObject; the values live only while
     * the process runs and are dropped by clearCache.
     */
    public static final String OBJ_INIT_RESPONSE = "init_response";
    public static final String OBJ_SNAPSHOT = "snapshot";

    private ContactsManager mContactsManager;
    private TalksDB mTalksDB;

    private GCMManager mGCMManager;
    private NotificationCounterListener mNotificationCounterListener;
    private MixpanelAPI mMixpanel;

    private HashMap<String, Object> mObjects;
    /**
     * Cached result of getDeviceId_2, computed at most once per process.
     */
    private String mDeviceId;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        NewRelic.withApplicationToken("YOUR_NEWRELIC_APP_TOKEN").start(this);
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        Appsee.start("YOUR_APPSEE_API_KEY");

        // Pref must be initialized before the version check and the first-run check below, since
        // both read and write it.
        Pref.init(this);
        mObjects = new HashMap<String, Object>();

        setDefaultValuesForNewVersion();

        // The flag is stored before onFirstTime runs, so first-run defaults apply once per
        // install; clearCache keeps this flag.
        if (!Pref.getPrefBoolean("handled_first_time")) {
            Pref.setPrefBoolean("handled_first_time", true);
            onFirstTime();
        }
        // ImageLoader is set up before Globals.init, whose constructor creates an ImageLoader
        // downloader and starts loading the cached lists.
        ImageLoader.with(this);

        mGCMManager = new GCMManager(this);
        mContactsManager = new ContactsManager(this);
        mTalksDB = new TalksDB(this);
        Globals.init(this);

        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        registerADM();
    }

    /**
     * Wipes user state, then starts SplashActivity with flags that ask for the current task and
     * the activities above it to be cleared.
     */
    public void logout() {
        clearCache();
        Intent i = new Intent(this, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * The version code and first-run flag are read before Pref.clear and written back after it, so
     * the next start neither reruns updateValues nor onFirstTime; everything else in Pref is
     * erased.
     */
    public void clearCache() {
        boolean isFirstTime = Pref.getPrefBoolean("handled_first_time");
        int versionCheck = Pref.getPrefInt("version_check");
        Pref.clear();
        Pref.setPrefInt("version_check", versionCheck);
        Pref.setPrefBoolean("handled_first_time", isFirstTime);

        // Deletes the locally saved profile picture, if one exists.
        File file = FileUtils.getOutputMediaFile(this, "profile.jpg");
        if (file != null && file.exists()) {
            file.delete();
        }
        mTalksDB.clear();
        mContactsManager.clear();
        // Globals.clear installs a new singleton, so code that wants the fresh lists must call
        // Globals.getInstance() again.
        Globals.getInstance().clear(this);
        mObjects.clear();

        // With no active Facebook session, a new one is made active and closed so any token stored
        // on the device is cleared too; failures are only logged.
        try {
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().closeAndClearTokenInformation();
            } else {
                Session session = new Session(this);
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public GCMManager getGCMManager() {
        return mGCMManager;
    }

    public ContactsManager getContactsManager() {
        return mContactsManager;
    }

    public TalksDB getTalksDB() {
        return mTalksDB;
    }

    /**
     * The screen name is set on the shared tracker before the hit, so later hits from this tracker
     * carry it as well.
     */
    public void trackScreen(String screenName) {
        Logger.l("track: " + "[screen] " + screenName);

        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sends the pair as a Google Analytics event with an empty label, and the same category and
     * value as an AppsFlyer event.
     */
    public void trackEvent(String category, String value) {
        // Build and send an Event.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(value)
                .setLabel("")
                .build());
        AppsFlyerLib.sendTrackingWithEvent(this,
                category,
                value);
    }

    /**
     * Exceptions thrown by Mixpanel are caught and logged, so tracking does not interrupt the
     * caller.
     */
    public void trackMixpanel(String category, JSONObject value) {
        try {
            Logger.l("trackMixpanel: " + "[" + category + "] " + value);
            mMixpanel.track(category, value);
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * Age is only the difference of calendar years: someone born in December of year Y counts as
     * 30 in January of Y+30. Any genderGuess other than 0 is sent as female. The same obdarex id
     * identifies both event tracking and the People profile, and any exception ends the method
     * silently.
     */
    public void trackMixpanelSuperProps(ObdarexUser user, int genderGuess) {
        try {
            JSONObject superProperties = new JSONObject();
            // A birthday of 0 or below means unknown and leaves Age out.
            if (user.getBirthday() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(user.getBirthday());
                int birthYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(System.currentTimeMillis());
                int currYear = calendar.get(Calendar.YEAR);
                int age = currYear - birthYear;
                superProperties.put("Age", age);
            }
            if (!TextUtils.isEmpty(user.getCountry())) {
                superProperties.put("Country", user.getCountry());
            }
            superProperties.put("Sex", genderGuess == 0 ? "male" : "female");
            Logger.l("trackMixpanelSuperProps: " + superProperties);
            mMixpanel.registerSuperProperties(superProperties);
            mMixpanel.identify(user.getObdarexId());
            mMixpanel.getPeople().identify(user.getObdarexId());
        } catch (Exception e) {

        }
    }

    public void flushMixpanel() {
        try {
            Logger.l("trackMixpanel: " + "flush");
            mMixpanel.flush();
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public Object getObject(String key) {
        return mObjects.get(key);
    }

    public Object removeObject(String key) {
        return mObjects.remove(key);
    }

    /**
     * A second put for the same key replaces the earlier object.
     */
    public void setObject(String key, Object object) {
        mObjects.put(key, object);
    }

    /**
     * Delivers the stored unread count at once, with no talk id and status 0, so a newly attached
     * listener shows the current count without waiting for an update; passing null just detaches.
     */
    public void setNotificationCounterListener(NotificationCounterListener listener) {
        mNotificationCounterListener = listener;
        if (null != mNotificationCounterListener) {
            int saved = Pref.getPrefInt("unread_notifications");
            mNotificationCounterListener.onNotificationCounterUpdated(saved, null, 0);
        }
    }

    /**
     * Prefers the obdarex id, then the Facebook id. Returns null when neither is stored.
     */
    public String getUserId_2() {
        String userId = null;
        if (!TextUtils.isEmpty(Pref.getPrefString("obdarex_user_id"))) {
            userId = Pref.getPrefString("obdarex_user_id");
        } else if (!TextUtils.isEmpty(Pref.getPrefString("fb_user_id"))) {
            userId = Pref.getPrefString("fb_user_id");
        }
        return userId;
    }

    /**
     * Follows the same order as getUserId_2: with an obdarex id it returns the obdarex token; with
     * only a Facebook id it returns the active session's access token, or the stored Facebook id
     * when that is null; with neither it returns null. An exception leaves whatever was found so
     * far.
     */
    public String getUserToken() {
        String token = null;
        try {
            if (!TextUtils.isEmpty(Pref.getPrefString("obdarex_user_id"))) {
                token = Pref.getPrefString("obdarex_user_token");
            } else if (!TextUtils.isEmpty(Pref.getPrefString("fb_user_id"))) {
                if (Session.getActiveSession() != null) {
                    token = Session.getActiveSession().getAccessToken();
                }
                // in any case let's use the token from Pref if null
                if (null == token) {
                    token = Pref.getPrefString("fb_user_id");
                }
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return token;
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public String getDeviceId_2() {
        // Computed once and kept for the process. The UUID's high half is the hash of ANDROID_ID,
        // and the low half is the device-id hash shifted up 32 bits, ORed with the SIM serial
        // hash. A null device id becomes the text "null" and a null serial becomes "0", so the
        // same device values give the same result.
        if (TextUtils.isEmpty(mDeviceId)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            String tmDevice, tmSerial, androidId;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = tm.getSimSerialNumber();
            if (tmSerial == null) {
                tmSerial = "0";
            }
            androidId = ""
                    + Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            mDeviceId = deviceUuid.toString();
        }
        return mDeviceId;
    }

    /**
     * Returns the listener's answer, or false when no listener is attached.
     */
    public boolean updateNotificationCount(int count, String talkId, int status) {
        if (mNotificationCounterListener != null) {
            return mNotificationCounterListener.onNotificationCounterUpdated(count, talkId, status);
        }

        return false;
    }

    /**
     * currVersion stays -1 if the package lookup fails. When the stored code is -1 or differs from
     * the current one, updateValues gets the old code and the current code is stored; for example,
     * stored 30 and current 35 calls updateValues(30).
     */
    private void setDefaultValuesForNewVersion() {
        Logger.l("setDefaultValuesForNewVersion");
        int currVersion = -1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            currVersion = pInfo.versionCode;
            Logger.l("currVersion=" + currVersion);
        } catch (Exception e) {
        }

        int savedVersion = Pref.getPrefInt("version_check");
        Logger.l("savedVersion=" + savedVersion);
        if ((-1 == savedVersion) || (savedVersion != currVersion)) {
            updateValues(savedVersion);
            Pref.setPrefInt("version_check", currVersion);
        }
    }

    /**
     * Migrations keyed on the previous version code: any value below 32, such as 30 or -1, turns
     * off load_globals_from_cache.
     */
    private void updateValues(int savedVersion) {
        if (savedVersion < 32) {
            Pref.setPrefBoolean("load_globals_from_cache", false);
        }
    }

    /**
     * Applies first-run defaults, setting the feed tab preference to 1.
     */
    private void onFirstTime() {
        Pref.getPrefBoolean("show_start_obdarex_help", true);
        Pref.setPrefInt("last_feed_tab", 1);
    }

    private void registerADM() {
    }
}

// Stand-in for the Facebook SDK's Session: one local account, no network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Session {

    static final String TAG = "FacebookStandIn";

    // The opened session is kept here, in the app's own data, so a restart finds it.
    private static final String CACHE = "com.facebook.Session";
    private static final int PERMISSIONS_REQUEST_CODE = 64206;

    /**
     * This is the default local account, which setLocalAccount replaces; the real Session has no
     * such call.
     */
    static String sAccountId = "100000000000001";
    static String sAccountName = "Local User";
    static String sAccountToken = "local-access-token";
    static String sImageBaseUrl = "http://localhost:8080/images";

    private static Session sActiveSession;

    private final Context mContext;
    private SessionState mState = SessionState.CREATED;
    private String mToken;
    private final Set<String> mPermissions = new HashSet<String>();

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final Activity mActivity;
        private final Fragment mFragment;
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mActivity = activity;
            mFragment = null;
            mPermissions = permissions;
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            mActivity = null;
            mFragment = fragment;
            mPermissions = permissions;
        }
    }

    /**
     * Sets the one local account that sign-in opens: its id, name and access token, and the base
     * URL its pictures are served under (the picture is imageBaseUrl + "/" + id + ".jpg").
     */
    public static void setLocalAccount(String id, String name, String token, String imageBaseUrl) {
        sAccountId = id;
        sAccountName = name;
        sAccountToken = token;
        sImageBaseUrl = imageBaseUrl;
    }

    public Session(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Signs the local account in at once; the callback gets OPENED on the main thread. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, final StatusCallback callback) {
        Log.d(TAG, "openActiveSession: account " + sAccountId + ", permissions " + permissions);
        // The session opens at once with no login UI or network, and allowLoginUI is ignored.
        final Session session = new Session(activity);
        session.open(sAccountToken, permissions);
        setActiveSession(session);
        post(new Runnable() {
            @Override
            public void run() {
                callback.call(session, session.mState, null);
            }
        });
        return session;
    }

    /** Reopens the session stored by an earlier sign-in, or returns null when there is none. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String token = cache.getString("token", null);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        session.open(token, cache.getStringSet("permissions", new HashSet<String>()));
        setActiveSession(session);
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mToken;
    }

    Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // This only reports whether the request code is its own; the real method finishes a
        // pending login or permission request with the result.
        return requestCode == PERMISSIONS_REQUEST_CODE;
    }

    /**
     * Grants the permissions at once and, as the permission screen would, hands RESULT_OK back to
     * the requester's onActivityResult on the main thread.
     */
    public void requestNewPublishPermissions(final NewPermissionsRequest request) {
        Log.d(TAG, "requestNewPublishPermissions: " + request.mPermissions);
        mPermissions.addAll(request.mPermissions);
        save();
        post(new Runnable() {
            @Override
            public void run() {
                if (request.mFragment != null) {
                    request.mFragment.onActivityResult(PERMISSIONS_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                    return;
                }
                try {
                    // Activity.onActivityResult is protected, so it is reached by reflection here,
                    // where the real SDK gets the result back from the permission screen.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(request.mActivity, PERMISSIONS_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                } catch (Exception e) {
                    Log.e(TAG, "could not deliver the permission result", e);
                }
            }
        });
    }

    public void closeAndClearTokenInformation() {
        Log.d(TAG, "closeAndClearTokenInformation");
        mState = SessionState.CLOSED;
        mToken = null;
        mPermissions.clear();
        mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void open(String token, Set<String> permissions) {
        mState = SessionState.OPENED;
        mToken = token;
        mPermissions.addAll(permissions);
        save();
    }

    private void open(String token, List<String> permissions) {
        open(token, new HashSet<String>(permissions));
    }

    private void save() {
        mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
                .putString("token", mToken)
                .putStringSet("permissions", new HashSet<String>(mPermissions))
                .commit();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

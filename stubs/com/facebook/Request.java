// Stand-in for the Facebook SDK's Request: Graph paths answered from the local account, no network.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    // The local account has one album, its profile pictures, holding its current picture.
    private static final String PROFILE_ALBUM_ID = "1";

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final Callback mCallback;

    public interface Callback {
        public void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    /**
     * The httpMethod argument is ignored here, so every request is answered as a read.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mCallback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, HttpMethod.GET, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject me = response.getGraphObject();
                callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
            }
        });
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        // The answer is built at once from the local account, with no network, unlike the real
        // executeAsync, which sends the request on a background thread.
        final Response response = answer();
        Log.d(Session.TAG, "request " + mGraphPath + " " + mParameters + ": "
                + (response.getError() != null ? response.getError() : response.getGraphObject().getInnerJSONObject()));
        Session.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(response);
            }
        });
    }

    private Response answer() {
        if (mSession == null || !mSession.isOpened()) {
            return new Response(null, new FacebookRequestError("the session is not open"));
        }
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        String picture = Session.sImageBaseUrl + "/" + Session.sAccountId + ".jpg";
        try {
            JSONObject json = new JSONObject();
            if (path.equals("me")) {
                json.put("id", Session.sAccountId).put("name", Session.sAccountName);
            } else if (path.equals("me/permissions")) {
                JSONArray data = new JSONArray();
                for (String permission : mSession.getPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                json.put("data", data);
            } else if (path.equals("me/albums")) {
                json.put("data", new JSONArray().put(new JSONObject().put("id", PROFILE_ALBUM_ID)
                        .put("name", "Profile Pictures").put("type", "profile")));
            } else if (path.equals(PROFILE_ALBUM_ID + "/photos")) {
                json.put("data", new JSONArray().put(new JSONObject().put("id", Session.sAccountId + "_picture")
                        .put("picture", picture).put("source", picture)));
            } else if (path.equals("me/picture")) {
                json.put("data", new JSONObject().put("url", picture).put("is_silhouette", false));
            } else {
                // Only the five paths above get an answer here; any other path gives an error
                // response.
                return new Response(null, new FacebookRequestError("no such path: " + mGraphPath));
            }
            return new Response(new GraphObject(json), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.toString()));
        }
    }
}

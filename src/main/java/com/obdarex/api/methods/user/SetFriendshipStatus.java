/*
 * Sends a friendship action on another user, such as sending, approving or denying a request, as
 * the friendshipStatus field. The action is kept so the result handler can tell which one it was.
 * The analytics event fires in the constructor, before the request is sent, so it is logged even
 * if the request later fails.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request, approve or deny friendship
 *
 */
public class SetFriendshipStatus extends APIMethod {

    /**
     * These values go to the server unchanged as friendshipStatus, and the constructor does not
     * check that action is one of them.
     */
    public static final int ACTION_DENIDED_FRIEND_REQUEST = 5;
    public static final int ACTION_SEND_FRIEND_REQUEST = 2;
    public static final int ACTION_APPROVE_FRIEND_REQUEST = 6;


    private int mAction;
    private String mBubblingDate;

    public SetFriendshipStatus(Context context, String friendObdarexId, int action) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("friendObdarexId", friendObdarexId);
        addParams("friendshipStatus", action);

        mAction = action;
        // Denials are not tracked, but any other value is, including ones not listed above.
        // Tracking failures are swallowed so they cannot stop the request from being built.
        if (ACTION_DENIDED_FRIEND_REQUEST != action) {
            try {
                ((App) context.getApplicationContext()).trackMixpanel("FriendshipStatusSet", new JSONObject());
            } catch (Exception ex) {

            }
        }
    }

    public int getAction() {
        return mAction;
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setFriendshipStatus";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }

    public String getBubblingDate() {
        return mBubblingDate;
    }
}

/*
 * Builds the POST request that blocks or unblocks one contact for the signed-in user. It sends the
 * user id, session token and device id read from the App, together with the block flag and the
 * target's id. The reply body is not read, and parse always reports success.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block or unblock a contact
 *
 */
public class SetBlocked extends APIMethod {

    private String mObdarexId;

    public SetBlocked(Context context, String obdarexId, boolean block) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("block", block);
        addParams("friendObdarexId", obdarexId);

        // Kept so that code handling the finished request can tell which contact it concerned.
        mObdarexId = obdarexId;
    }

    public String getObdarexId() {
        return mObdarexId;
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setBlockedContact";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

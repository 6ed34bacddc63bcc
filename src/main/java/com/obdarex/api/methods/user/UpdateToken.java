/*
 * Replaces the user's session token: the current token from the App goes in token, the caller's
 * value in newToken, and type is fixed at 0. Nothing here stores the new token locally, and the
 * reply is not read.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update the user token
 *
 */
public class UpdateToken extends APIMethod {

    public UpdateToken(Context context, String token) {
        super(context);

        addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
        addParams("token", ((App)context.getApplicationContext()).getUserToken());
        addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
        addParams("newToken", token);
        addParams("type", 0);
    }


    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/updateToken";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

/*
 * Registers a device token with the server for the signed-in user. It POSTs the token with the
 * user id, session token, device id and a fixed platform value, and does not read the reply.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set the device token
 *
 */
public class SetDeviceParams extends APIMethod {

    public SetDeviceParams(Context context, String deviceToken) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("deviceToken", deviceToken);
        // Always sent as 1; nothing here lets a caller choose another value.
        addParams("platform", 1);
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setDeviceParams";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

/*
 * POSTs only the device id, user id and session token to mark the user's news as received. No news
 * item ids are sent, so nothing in the request picks out particular items, and the reply is
 * ignored.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mark the user's news as received
 *
 */
public class SetNewsRecieved extends APIMethod {



    public SetNewsRecieved(Context context) {
        super(context);

        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setNewsReceived";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {
        return true;
    }
}

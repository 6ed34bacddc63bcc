/*
 * Reports a coordinate pair as a location object whose lat and long are strings from
 * String.valueOf, so 51.5f is sent as "51.5". The reply is ignored.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set userlocation
 *
 */
public class UpdateUserLocation extends APIMethod {

    private String mParams;

    public UpdateUserLocation(Context context, float latitude, float longititude) {
        super(context);

        // A failure while building the object is swallowed, and the request then goes out without
        // a location field.
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("lat", String.valueOf(latitude));
            jObj.put("long", String.valueOf(longititude));
            addParams("location", jObj);
        } catch (Exception ex) {

        }
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/users/me/location?" + mParams;
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {
        return true;
    }
}

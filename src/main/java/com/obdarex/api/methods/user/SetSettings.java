/*
 * Saves one setting for the user by wrapping its numeric type and the chosen answer in a
 * selectedSettingsItem object, sent with the credentials. The reply is ignored.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set user settings
 *
 */
public class SetSettings extends APIMethod {



    public SetSettings(Context context, int qType, String answer) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());

        // If building or adding the object throws, the error is logged and the request carries
        // only the credentials, without selectedSettingsItem.
        try {
            JSONObject json = new JSONObject();
            json.put("qType", qType);
            json.put("answer", answer);
            addParams("selectedSettingsItem", json);
        } catch (Exception ex) {
            Logger.l(ex);
        }
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setSettings";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

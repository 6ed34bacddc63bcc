/*
 * Uploads the user's contact list, with the usual credentials, as a JSON array of objects holding
 * first name, last name and local id. Nothing in the reply is read.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * set Contacts
 *
 */
public class SetContacts extends APIMethod {

    public SetContacts(Context context, ArrayList<Contact> contacts) {
        super(context);
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        JSONArray array = new JSONArray();
        // An empty list sends an empty array, while a null list throws before any parameter for
        // contacts is added.
        for (Contact c: contacts) {
            JSONObject j = new JSONObject();
            try {
                j.put("fName", c.getFirstName());
                j.put("lName", c.getLastName());
                j.put("localId", c.getLocalId());
                // The object is added only after all three puts succeed. A contact whose fields
                // raise an exception is therefore logged and left out, not sent half-filled.
                array.put(j);
            } catch (Exception ex) {
                Logger.l(ex);
            }
        }
        addParams("contacts", array);
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setContacts";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

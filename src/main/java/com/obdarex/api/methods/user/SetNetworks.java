package com.obdarex.api.methods.user;

import android.content.Context;
import android.net.Uri;

import com.obdarex.api.APIMethod;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set networks
 *
 */
public class SetNetworks extends APIMethod {

    private String mParams;

    public SetNetworks(Context context, String uid, ArrayList<String> networks) {
        super(context);


        StringBuilder sb = new StringBuilder();

        for (int i=0; i < networks.size(); i++) {

            if (i > 0) {
                sb.append(",");
            }

            sb.append(Uri.encode(networks.get(i).replace("#","")));
        }

        // Parameters travel in the query string, not the body. Networks are comma-joined with
        // every '#' removed and each encoded, e.g. ["#a","b<"] gives networks=a,b%3C&uid=….
        mParams = "networks=" + sb.toString() + "&uid=" + uid;
    }

    @Override
    protected int getRequestType() {
        return REQUEST_PUT;
    }

    @Override
    protected String getPath() {
        return "/users/me/networks?" + mParams;
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {
        return true;
    }
}

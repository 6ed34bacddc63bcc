// Stand-in for the Facebook SDK's GraphUser: the local account as a Graph user.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    /**
     * The real GraphUser is an interface and has no such constructor.
     */
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }
}

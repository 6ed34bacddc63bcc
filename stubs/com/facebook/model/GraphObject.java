// Stand-in for the Facebook SDK's GraphObject: a Graph answer as JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * This is a class here; the real GraphObject is an interface.
 */
public class GraphObject {

    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }
}

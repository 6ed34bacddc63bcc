/*
 * Marks one news item as viewed by POSTing to a path built from its id. It adds no body parameters
 * of its own.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNewsView extends APIMethod {

    private String mNewsId;

    public SetNewsView(Context context, NewsItem ni) {
        super(context);

        // Only the id is kept; a null id would appear in the path as the text null.
        mNewsId = ni.getNewsId();
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/users/me/news/" + mNewsId;
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        return true;
    }
}

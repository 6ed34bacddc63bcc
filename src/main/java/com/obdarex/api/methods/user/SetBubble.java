/*
 * Sends a set of bubble ids to another user with the signed-in user's credentials and, on success,
 * records the server's bubbling date. parse first logs an analytics event, swallowing any failure
 * from it, and then reads the date. getBubblingDate is meaningful only after parse has run.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set Bubble to a User
 *
 */
public class SetBubble extends APIMethod {

    public static final int ID_TYPE_OBDAREX = 1;
    public static final int ID_TYPE_EMAIL = 2;
    public static final int ID_TYPE_FACEBOOK = 0;
    public static final int TOPIC_FIRST_IMPRESSION = 1;
    public static final int TOPIC_FRIENDS = 2;

    private int[] mBubblesId;
    private long mBubblingDate;

    public SetBubble(Context context, String friendObdarexId, int[] bubblesId, int topic) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        addParams("friendValId", friendObdarexId);
        addParams("bubbles", bubblesId);

        // A topic of zero or below leaves the field out of the request, so callers pass 0 when no
        // topic applies.
        if (topic > 0) {
            addParams("topic", topic);
        }

        // The field holds the caller's array itself, so later changes to that array show through
        // getBubblesIds.
        mBubblesId = bubblesId;
    }

    public long getBubblingDate() {
        return mBubblingDate;
    }

    public int[] getBubblesIds() {
        return mBubblesId;
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setBubble";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {

        try {
            ((App)getContext().getApplicationContext()).trackMixpanel("BubbleSet", new JSONObject());
        } catch (Exception ex) {

        }

        // optLong yields 0 when bubblingDate is missing or not a number, so 0 means no date came
        // back.
        mBubblingDate = result.optLong("bubblingDate");

        return true;
    }
}

/*
 * Submits the user's own answer to a quiz question, with exactly three wrong answers and a share
 * flag. parse then reads back the created item's id and whether it is a challenge. getItemId
 * returns null and isChallenge returns false until parse has run.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set question answer and wrong answers to a quiz question
 *
 */
public class SetQuestionData extends APIMethod {

    private String mItemId;
    private boolean mIsChallenge;

    public SetQuestionData(Context context, Question q, QuestionData qd, boolean shareOnFacebook) {
        super(context);

        addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
        addParams("token", ((App) context.getApplicationContext()).getUserToken());
        addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
        // Only the question's type is taken from q; its other fields are not used.
        addParams("qType", q.getType());
        addParams("answer", qd.getAnswer());

        JSONArray array = new JSONArray();
        // Reads exactly the first three wrong answers. Fewer than three throws
        // ArrayIndexOutOfBoundsException, and any beyond the third are dropped.
        for (int i=0; i < 3; i++) {
            array.put(qd.getWrongAnswers()[i]);
        }

        addParams("wrongAnswers", array);
        addParams("shareOnFacebook", shareOnFacebook);

    }

    public String getItemId() {
        return mItemId;
    }

    public boolean isChallenge() {
        return mIsChallenge;
    }

    @Override
    protected int getRequestType() {
        return REQUEST_POST;
    }

    @Override
    protected String getPath() {
        return "/WCFUser.svc/setQuestionData";
    }

    @Override
    protected boolean parse(JSONObject result) throws JSONException {
        // optString gives an empty string, and optBoolean gives false, when the key is missing, so
        // an absent key is not an error here.
        mItemId = result.optString("itemId");
        mIsChallenge = result.optBoolean("isChallenge");
        return true;
    }
}

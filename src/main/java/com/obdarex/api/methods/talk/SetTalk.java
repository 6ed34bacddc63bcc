/*
 * Posts one talk message to a friend with the credentials, last talk id, text and type, and keeps
 * the text and type for the getters. When feedback data is given, its summary and bubbles are sent
 * as well. A parse after such a send records a "ReplyFeedbackSet" tracking event through the App.
 */
package com.obdarex.api.methods.talk;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.MePersonItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTalk extends APIMethod {
    private String mText;
    /**
     * True only when commentData was non-null; parse reads it to decide whether to send the event.
     */
    private boolean mReplyFeedback;
	private int mType;

	public SetTalk(Context context, String friendId, String lastTalkId, String text, int type, MePersonItem commentData) {
		super(context);
		addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
		addParams("token", ((App) context.getApplicationContext()).getUserToken());
		addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
		addParams("friendObdarexId", friendId);
		addParams("lastTalkId", lastTalkId);
		addParams("talkContent", text);
		addParams("talkType", type);

		mText = text;
		mType = type;

        if(commentData != null){
            mReplyFeedback = true;
            addParams("obdarexFeedbackSummary", commentData.getSummary());
            addParams("bubbles", commentData.getBubbleFeedbacks());
        }
	}


	public String getText() {
		return mText;
	}

	public int getType() {
		return mType;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFTalk.svc/setTalk";
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
        // Tracking errors are caught here, so parse still returns true.
        if(mReplyFeedback){
            try {
                ((App) getContext().getApplicationContext()).trackMixpanel("ReplyFeedbackSet", new JSONObject());
            } catch (Exception e) {

            }
        }

		return true;
	}
}

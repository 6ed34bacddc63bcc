/*
 * Sends one answer string for an item's question game and reads back the updated feed item and the
 * answer result. Both getters return null until parse has run. After parse, getAnswer is set, but
 * getFeedItem stays null if the reply had no feedItem.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexAnswer;
import com.obdarex.api.data.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetQuestionGame extends APIMethod {
	private FeedItem mFeedItem;
	private ObdarexAnswer mAnswer;

	public SetQuestionGame(Context context, String itemId, String answer) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		
		addParams("itemId", itemId);
		addParams("getUpdatedItem", true);
		
		// Unlike SetExploreGame, a single answer string goes at the top level instead of an
		// obdarexAnswers array.
		addParams("answer", answer);
		
	}

	public FeedItem getFeedItem() {
		return mFeedItem;
	}
	
	public ObdarexAnswer getAnswer() {
		return mAnswer;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setQuestionGame";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		JSONObject feedItem = response.optJSONObject("feedItem");
		// A missing feedItem leaves mFeedItem null.
		if (feedItem != null) {
			mFeedItem = new FeedItem(feedItem);
		}
		
		// The answer fields sit at the top level of the response, so the whole object goes to
		// ObdarexAnswer.
		mAnswer = new ObdarexAnswer(response);
		
		return true;
	}
	

}

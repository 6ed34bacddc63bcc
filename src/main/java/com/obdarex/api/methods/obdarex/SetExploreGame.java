/*
 * Submits answers to several questions, each tagged with its own item id, and sends getUpdatedItem
 * as true. The constructor builds obdarexAnswers from the questions and logs and drops the array
 * if any entry fails. parse then fills the feed item, the answer list and a title, which callers
 * read through the getters. The getters return null until parse has run.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexAnswer;
import com.obdarex.api.data.ObdarexQuestion;
import com.obdarex.api.data.FeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetExploreGame extends APIMethod {
	private FeedItem mFeedItem;
	private ArrayList<ObdarexAnswer> mAnswers;
	private String mTitle;

	public SetExploreGame(Context context, String itemId, ObdarexQuestion[] questions) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		
		addParams("itemId", itemId);
		addParams("getUpdatedItem", true);
		
		try {
			JSONArray obdarexAnswers = new JSONArray();
			for (ObdarexQuestion q : questions) {
				JSONObject a = new JSONObject();
				// As in SetCardAns, an out-of-range answer index throws and the whole obdarexAnswers
				// param is dropped.
				a.put("answer", q.getAnswers()[q.getUserAnswerIndex()]);
				// Each answer carries its question's item id in addition to the request-level
				// itemId.
				a.put("itemId", q.getItemId());
				obdarexAnswers.put(a);
			}
			
			addParams("obdarexAnswers", obdarexAnswers);
		} catch (Exception e) {
			Logger.l(e);
		}
		
	}

	public FeedItem getFeedItem() {
		return mFeedItem;
	}
	
	public ArrayList<ObdarexAnswer> getAnswers() {
		return mAnswers;
	}
	
	public String getTitle() {
		return mTitle;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setExploreGame";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		JSONObject feedItem = response.optJSONObject("feedItem");
		// mFeedItem stays null when the reply has no feedItem object, so callers must check it
		// before use.
		if (feedItem != null) {
			mFeedItem = new FeedItem(feedItem);
		}
		
		// The list is created even when answers is missing, so getAnswers is non-null after parse
		// and may be empty.
		mAnswers = new ArrayList<ObdarexAnswer>();
		JSONArray answers = response.optJSONArray("answers");
		if (answers != null) {
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.optJSONObject(i);
				// Entries that are not objects are skipped, so the list can be shorter than the
				// array. For example, three entries of which one is a plain string give two
				// ObdarexAnswer items.
				if (a != null) {
					mAnswers.add(new ObdarexAnswer(a));
				}
			}
		}
		
		// title becomes an empty string when the key is absent, since it is read with optString.
		mTitle = response.optString("title");
		return true;
	}
	

}

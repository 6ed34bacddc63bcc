/*
 * Submits the user's answers to one card's questions and reads back a pack flag, viral friend ids
 * and invite texts. The constructor turns each ObdarexQuestion into its answer text plus the
 * question type and collects these in a JSON array. parse then fills four fields that callers read
 * through the getters. Any exception while building the array is logged, and the constructor still
 * completes, only without obdarexAnswers added.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexQuestion;
import com.obdarex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCardAns extends APIMethod {

	private String mViralFriends;
	private boolean mUpdatePack;
	private String mGameInviteTitle;
	private String mGameInviteSubtitle;

	public SetCardAns(Context context, String cardObdarexId, ObdarexQuestion[] questions) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		
		addParams("cardObdarexId", cardObdarexId);
		
		try {
			JSONArray obdarexAnswers = new JSONArray();
			// A null questions array throws NullPointerException here, and the catch below
			// swallows it too, so no answers are added.
			for (ObdarexQuestion q : questions) {
				JSONObject a = new JSONObject();
				// Sends the text of the chosen answer. getUserAnswerIndex must be a valid index
				// into getAnswers, or the exception drops obdarexAnswers entirely.
				a.put("answer", q.getAnswers()[q.getUserAnswerIndex()]);
				// qType comes from each question, giving one entry per question in the same order
				// as the questions array.
				a.put("qType", q.getType());
				obdarexAnswers.put(a);
			}
			
			addParams("obdarexAnswers", obdarexAnswers);
		} catch (Exception e) {
			Logger.l(e);
		}
		
	}

	public boolean shouldUpdatePack() {
		return mUpdatePack;
	}
	
	public String getViralFriends() {
		return mViralFriends;
	}
	
	public String getGameInviteTitle() {
		return mGameInviteTitle;
	}
	
	public String getGameInviteSubtitle() {
		return mGameInviteSubtitle;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setCardAns";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// optBoolean gives false when updatePack is missing, so shouldUpdatePack returns false for
		// such a reply.
		mUpdatePack = response.optBoolean("updatePack");
		
		mViralFriends = response.optString("viralFBIDs");
		// Turns any value that StringUtils.isEmpty treats as empty into the empty string, so
		// getViralFriends returns a non-null string after parse.
		if (StringUtils.isEmpty(mViralFriends)) {
			mViralFriends = "";
		}
		
		// Both invite texts are kept exactly as optString returns them, which is empty when their
		// keys are missing.
		mGameInviteTitle = response.optString("gameInviteTitle");
		mGameInviteSubtitle = response.optString("gameInviteSubtitle");
		
		return true;
	}
	

}

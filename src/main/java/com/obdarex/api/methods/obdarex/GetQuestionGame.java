/*
 * Fetches one question game card for itemId, sending along the gameSource value, and parses the
 * reply into a PackCard. The gameSource is also kept in this object, so the caller can read it
 * back through getGameSource after the reply without tracking it separately.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PackCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQuestionGame extends APIMethod {
	private PackCard mCard;
	private int mGameSource;
	
	/**
	 * These are the gameSource values. The constructor sends whatever int it receives and does not
	 * check it against these four.
	 */
	public static final int GAME_SROUCE_FEED = 0;
	public static final int GAME_SOURCE_INVITE = 1;
	public static final int GAME_SOURCE_SUGGESTIONS = 2;
	public static final int GAME_SOURCE_NO_NEXT_ITEM = 3;

	public GetQuestionGame(Context context, String itemId, int gameSource) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		addParams("gameSource", gameSource);
		
		mGameSource = gameSource;
	}

	public PackCard getResult() {
		return mCard;
	}
	
	public int getGameSource() {
		return mGameSource;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getQuestionGame";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// The whole response object is passed to PackCard, not a nested object inside it.
		mCard = new PackCard(response);
		return true;
	}
	

}

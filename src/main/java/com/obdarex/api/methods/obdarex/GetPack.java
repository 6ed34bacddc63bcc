/*
 * Requests the user's card pack with the user id, token and device id taken from the App context,
 * and passes the newPack flag as given. parse fills a GetPackResponse that callers read through
 * getResponse, which returns null until parse has run.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PackCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPack extends APIMethod {

	/**
	 * Holds the badge, hits and miss counts as the reply sends them. Each one defaults to 0 when
	 * its key is absent, because parse reads them with optInt.
	 */
	public class GetPackResponse {
		public PackCard[] mCards;
		public int mBadge;
		public int mHits;
		public int mMiss;
	}
	
	private GetPackResponse mResponse;

	public GetPack(Context context, boolean newPack) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("newPack", newPack);
	}

	public GetPackResponse getResponse() {
		return mResponse;
	}


	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getPack";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		mResponse = new GetPackResponse();
		
		mResponse.mBadge = response.optInt("badge");
		mResponse.mHits = response.optInt("hits");
		mResponse.mMiss = response.optInt("miss");
		
		// When packCards is missing or is not an array, mCards stays null rather than empty, so
		// callers must check it for null.
		JSONArray cards = response.optJSONArray("packCards");
		if (cards != null) {
			mResponse.mCards = new PackCard[cards.length()];
			for (int i = 0; i < mResponse.mCards.length; i++) {
				// optJSONObject returns null for an entry that is not an object, and that null is
				// passed to PackCard unchanged.
				mResponse.mCards[i] = new PackCard(cards.optJSONObject(i));
			}
		}		

		return true;
	}
	

}

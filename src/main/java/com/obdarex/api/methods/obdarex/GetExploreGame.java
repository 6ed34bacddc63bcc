/*
 * Posts for one explore game and wraps the whole reply in a PackCard. The item id and game source
 * sent with the request are kept and exposed by getters alongside the result.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PackCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GetExploreGame extends APIMethod {
	
	private PackCard mCard;
	private int mGameSource; 
	private String mItemId;
	
	public GetExploreGame(Context context, String itemId, int gameSource, String qtypes) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		addParams("gameSource", gameSource);
		// qTypes is sent only when given; a null value omits the parameter.
		if (null != qtypes) {
			addParams("qTypes", qtypes);
		}

		mGameSource = gameSource;
		mItemId = itemId;
		
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	/**
	 * Null until parse has run.
	 */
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
		return "/WCFObdarex.svc/getExploreGame";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// No fields are checked here; PackCard receives the full response object.
		mCard = new PackCard(json);
		return true;
		
	}

}

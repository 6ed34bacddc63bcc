/*
 * Posts for an item's games, sending the caller's date, and turns each object in the reply's games
 * array into a GameItem.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.GameItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemGames extends APIMethod {

	private ArrayList<GameItem> mItems;
	
	public GetItemGames(Context context, String itemId, long date) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		// date is sent as the caller's long, unlike the fixed 0 in the comments request.
		addParams("date", date);
		
	}
	
	/**
	 * Null before parse, and also after it when the reply has no games array; an empty array gives
	 * an empty list.
	 */
	public ArrayList<GameItem> getResult() {
		return mItems;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getItemGames";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		JSONArray bubbles = json.optJSONArray("games");
		JSONObject o;
		if (bubbles != null) {
			
			mItems = new ArrayList<GameItem>();
			
			for (int i = 0; i < bubbles.length(); i++) {
				
				o = bubbles.optJSONObject(i);
				// Non-object elements are skipped, so [{...},null,{...}] yields two GameItems.
				if (o != null) {

					mItems.add(new GameItem(o));
					
				}
			}
		}
		
		return true;
		
	}

}

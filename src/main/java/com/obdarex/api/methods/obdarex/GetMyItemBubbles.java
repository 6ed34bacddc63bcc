/*
 * Posts the user's credentials and an item id to getMyItemBubbles. It reads the reply's
 * questionTitle and turns each object in its bubbles array into a BubbleItem.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.BubbleItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyItemBubbles extends APIMethod {

	private ArrayList<BubbleItem> mItems;
	private String mQuestionTitle;
	
	public GetMyItemBubbles(Context context, String itemId) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		
	}
	
	/**
	 * Null before parse, or when bubbles is absent; an empty array gives an empty list.
	 */
	public ArrayList<BubbleItem> getResult() {
		return mItems;
	}
	
	/**
	 * Null until parse runs.
	 */
	public String getQuestionTitle() {
		return mQuestionTitle;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getMyItemBubbles";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// optString gives an empty string when questionTitle is missing, so the title is non-null
		// after parse.
		mQuestionTitle = json.optString("questionTitle");
		
		JSONArray bubbles = json.optJSONArray("bubbles");
		JSONObject b;
		if (bubbles != null) {
			
			mItems = new ArrayList<BubbleItem>();
			
			for (int i = 0; i < bubbles.length(); i++) {
				
				b = bubbles.optJSONObject(i);
				// Elements that are not objects are skipped.
				if (b != null) {

					mItems.add(new BubbleItem(b));
					
				}
			}
		}
		
		return true;
		
	}

}

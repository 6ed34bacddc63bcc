/*
 * Posts for an item's comments with date fixed at 0 and turns each object in the reply's comments
 * array into a CommentItem.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.CommentItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemComments extends APIMethod {

	private ArrayList<CommentItem> mItems;
	
	public GetItemComments(Context context, String itemId) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		// The date sent is always 0; no caller value reaches it.
		addParams("date", 0);
		
	}
	
	/**
	 * Null until parse runs.
	 */
	public ArrayList<CommentItem> getResult() {
		return mItems;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getItemComments";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// The list is replaced on every parse, so after a parse getResult is never null: a missing
		// comments array gives an empty list.
		mItems = new ArrayList<CommentItem>();
		
		JSONArray comments = json.optJSONArray("comments");
		JSONObject o;
		if (comments != null) {
			
			for (int i = 0; i < comments.length(); i++) {
				
				o = comments.optJSONObject(i);
				// Array elements that are not objects are skipped.
				if (o != null) {

					mItems.add(new CommentItem(o));
					
				}
			}
		}
		
		return true;
		
	}

}

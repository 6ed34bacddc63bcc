/*
 * Posts for an item's bubbles and parses three arrays from the reply into three lists: bubbles
 * become BubblerItem objects, while bubbleItems and bubbleOptions both become BubbleOption
 * objects. Each list is created only when its array is present. Its getter therefore returns null
 * for an absent array and an empty list for an empty one. The item type comes from the same reply.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.BubblerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemBubbles extends APIMethod {

	private ArrayList<BubblerItem> mItems;
	private ArrayList<BubbleOption> mBubbleItems;
	private ArrayList<BubbleOption> mBubbleOptions;
	private int mItemType;
	
	public GetItemBubbles(Context context, String itemId) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		
	}
	
	/**
	 * Null before parse, or when the reply had no bubbles array.
	 */
	public ArrayList<BubblerItem> getResult() {
		return mItems;
	}
	
	public ArrayList<BubbleOption> getBubbleItems() {
		return mBubbleItems;
	}
	
	public ArrayList<BubbleOption> getBubbleOptions() {
		return mBubbleOptions;
	}
	
	public int getItemType() {
		return mItemType;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getItemBubbles";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// optInt gives 0 when itemType is missing or not numeric.
		mItemType = json.optInt("itemType");
		
		JSONArray bubbles = json.optJSONArray("bubbles");
		// One variable is reused across all three loops, and elements that are not objects are
		// skipped in each.
		JSONObject b;
		if (bubbles != null) {
			
			mItems = new ArrayList<BubblerItem>();
			
			for (int i = 0; i < bubbles.length(); i++) {
				
				b = bubbles.optJSONObject(i);
				if (b != null) {

					mItems.add(new BubblerItem(b));
					
				}
			}
		}
		
		JSONArray bubblesItems = json.optJSONArray("bubbleItems");		
		if (bubblesItems != null) {
			
			// Example: "bubbleItems":[{...},5,{...}] yields a list of two options.
			mBubbleItems = new ArrayList<BubbleOption>();
			
			for (int i = 0; i < bubblesItems.length(); i++) {
				
				b = bubblesItems.optJSONObject(i);
				if (b != null) {

					mBubbleItems.add(new BubbleOption(b));
					
				}
			}
		}

		JSONArray bubblesOptions = json.optJSONArray("bubbleOptions");		
		if (bubblesOptions != null) {
			
			mBubbleOptions = new ArrayList<BubbleOption>();
			
			for (int i = 0; i < bubblesOptions.length(); i++) {
				
				b = bubblesOptions.optJSONObject(i);
				if (b != null) {

					mBubbleOptions.add(new BubbleOption(b));
					
				}
			}
		}
		
		return true;
		
	}

}

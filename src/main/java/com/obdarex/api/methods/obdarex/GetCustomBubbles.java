/*
 * Posts for the custom bubble settings of one item type and stores them in preferences rather than
 * in fields. Every preference key ends with the type number, so each type keeps its own values.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.BubbleItem;
import com.obdarex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomBubbles extends APIMethod {

	private ArrayList<BubbleItem> mItems;
	private int mType;
	
	public GetCustomBubbles(Context context, int type) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemType", type);
		mType = type;
		
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getCustomBubbles";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {

		String s = json.optString("validChars");
		// An empty or missing validChars leaves the stored value unchanged.
		if (!StringUtils.isEmpty(s)) {
			Pref.setPrefString("custom_bubbles_chars" + mType, s);
		}
		
		boolean b = json.optBoolean("enable");
		// enable is always written and becomes false when missing.
		Pref.setPrefBoolean("custom_bubbles_enabled" + mType, b);
		
		JSONArray items = json.optJSONArray("default");
		if (items != null) {
			
			// stored as a ';'-separated list
			StringBuilder sb = new StringBuilder();
			
			String item;
			for (int i = 0; i < items.length(); i++) {
				item = items.optString(i);
				if (item != null) {
					if (sb.length() > 0) {
						sb.append(";");
					}
					sb.append(item);
				}
			}
			
			// Example: with type 2 and ["a","b","c"], the key custom_bubbles_default2 receives
			// "a;b;c". An empty array stores an empty string, and a missing array leaves the old
			// value.
			Pref.setPrefString("custom_bubbles_default" + mType, sb.toString());
			
		}
		
		return true;
		
	}

}

/*
 * Posts an int array of bubble values for one item. When a reply is parsed, it records a BubbleSet
 * tracking event through the App.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SetItemBubble extends APIMethod {

	public SetItemBubble(Context context, String itemId, int[] bubble) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		// The int array is passed to addParams as is under the plural key bubbles, matching the
		// plural path setItemBubbles.
		addParams("bubbles", bubble);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setItemBubbles";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// Any failure while tracking is ignored, so it cannot turn a parsed reply into a failure,
		// and parse returns true either way.
		try {
			((App)getContext().getApplicationContext()).trackMixpanel("BubbleSet", new JSONObject());
		} catch (Exception e) {			
		}
		return true;
	}
	

}

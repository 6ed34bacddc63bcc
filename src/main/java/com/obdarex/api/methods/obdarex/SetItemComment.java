/*
 * Posts a comment text for one item with the user's id, token and device id. The reply content is
 * not read, and parse returns true for any reply object.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SetItemComment extends APIMethod {

	public SetItemComment(Context context, String itemId, String comment) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// itemId and comment are sent as given, with no empty or length check in this class.
		addParams("itemId", itemId);
		addParams("comment", comment);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setItemComment";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}
	

}

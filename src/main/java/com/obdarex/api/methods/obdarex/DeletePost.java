/*
 * Posts a remove or report request for one item to deletePost, sending the user's credentials, the
 * item id and the type code.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePost extends APIMethod {
	
	/**
	 * These are the codes sent as deletePostType. The constructor passes any int through without
	 * checking it against them.
	 */
	public static final int TYPE_REMOVE = 0;
	public static final int TYPE_REPORT = 1;
	
	public DeletePost(Context context, String itemId, int type) {
		
		super(context);
		
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
		addParams("deletePostType", type);
		
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/deletePost";
	}
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// The response body is ignored.
		return true;
	}

}

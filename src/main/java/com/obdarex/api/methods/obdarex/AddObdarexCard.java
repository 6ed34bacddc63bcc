/*
 * Posts to addObdarexCard with the caller's id sent as personObdarexId. The user id, token and
 * device are read from the application object.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's id, token and device with the target personObdarexId.
 */
public class AddObdarexCard extends APIMethod {

	public AddObdarexCard(Context context, String id) {
		
		super(context);
		
		// Requires the application context to be an App instance, or the cast fails.
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("personObdarexId", id);
		
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/addObdarexCard";
	}
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// No response field is read; parse returns true for any body.
		return true;
	}

}

package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an invite to targetObdarexId, sent as personObdarexId. Nothing is read from the response, so
 * parse only reports success.
 */
public class Invite extends APIMethod {

	public Invite(Context context, String targetObdarexId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("personObdarexId", targetObdarexId);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/invite";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}
	

}

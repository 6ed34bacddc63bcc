package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an invite for personObdarexId with a custom inviteMessage, both passed as given. Nothing is
 * read from the response, and parse always reports success.
 */
public class SetFBInvite extends APIMethod {

	public SetFBInvite(Context context, String personObdarexId, String inviteMessage) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("personObdarexId", personObdarexId);
		addParams("inviteMessage", inviteMessage);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setFBInvite";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}
	

}

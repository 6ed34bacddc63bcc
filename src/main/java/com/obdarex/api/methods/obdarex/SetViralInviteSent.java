package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a sent viral invite, with the invited friend's id, using the caller's credentials.
 * parse reads nothing and always reports success.
 */
public class SetViralInviteSent extends APIMethod {

	public SetViralInviteSent(Context context, String invitedFBId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("invitedFBId", invitedFBId);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setViralInviteSent";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}
	

}

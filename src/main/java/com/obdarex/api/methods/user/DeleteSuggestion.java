/*
 * Posts a request to delete the suggestion for one friendObdarexId, sending it with the user id,
 * token and device id read from the App instance; the reply body is ignored and parse always
 * returns true.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteSuggestion extends APIMethod {
	
	public DeleteSuggestion(Context context, String friendObdarexId) {
		// The application context must be an App instance, or the casts below throw
		// ClassCastException.
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// friendObdarexId is added unchecked, so a null or empty id is passed through as is.
		addParams("friendObdarexId", friendObdarexId);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/deleteSuggestion";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

}

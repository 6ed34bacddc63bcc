/*
 * Posts a request to delete the question data for one qType, sending the user id, token and device
 * id taken from the App instance alongside it; the reply body is not read and parse reports
 * success for any parsed reply.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteQuestionData extends APIMethod {
	
	public DeleteQuestionData(Context context, int qType) {
		// The application context must be an App instance, or each cast throws ClassCastException
		// before the request is built.
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// qType is sent as given; no range is checked here.
		addParams("qType", qType);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/deleteQuestionData";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

}

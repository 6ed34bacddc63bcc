/*
 * Posts the user's id, token and device id to getPackSummary and turns the whole response object
 * into a PackSummary. Callers read it through getResult, which returns null until parse has run.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PackSummary;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPackSummary extends APIMethod {
	private PackSummary mPackSummary;

	public GetPackSummary(Context context) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	public PackSummary getResult() {
		return mPackSummary;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getPackSummary";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// The full response object goes to PackSummary, so which keys are read is decided there.
		mPackSummary = new PackSummary(response);
		return true;
	}
	

}

/*
 * Posts the caller's id, token and device id plus a target id to getProfile and keeps the parsed
 * ObdarexProfile for getResponse. Its path is under WCFUser.svc rather than WCFObdarex.svc.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads another user's profile using the caller's own credentials. targetObdarexId is sent as
 * friendObdarexId.
 */
public class GetProfile extends APIMethod {

	private ObdarexProfile mResponse;

	public GetProfile(Context context, String targetObdarexId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("friendObdarexId", targetObdarexId);
	}

	/**
	 * Returns null until parse has run. After that it returns the profile built from the whole
	 * response.
	 */
	public ObdarexProfile getResponse() {
		return mResponse;
	}


	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFUser.svc/getProfile";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		mResponse = new ObdarexProfile(response);
		return true;
	}
	

}

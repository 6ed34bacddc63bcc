/*
 * Sends a GET for the networks of the user given by uid and wraps the whole reply in a Networks
 * object for getResult, which is null until parse runs.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Networks;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNetworks extends APIMethod {
	
	private Networks mNetworks;

	public GetNetworks(Context context, String uid) {
		super(context);
		// uid is the only parameter; none of the valId, token or device values are added.
		addParams("uid", uid);
	}

	public Networks getResult() {
		return mNetworks;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}


	@Override
	protected String getPath() {
		return "/users/me/networks";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mNetworks = new Networks(json);
		return true;
	}
	

}

/*
 * Posts the credentials and builds a Me from the whole reply object, not from a nested field;
 * getResult is null until parse runs. GetProfileStats reuses this parsing with another path.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Me;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMe extends APIMethod {
	
	private Me mMe;

	public GetMe(Context context) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	public Me getResult() {
		return mMe;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}


	@Override
	protected String getPath() {
		return "/WCFUser.svc/getMe";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// Each parse replaces mMe with a new object built from the full reply.
		mMe = new Me(json);
		return true;
	}
	

}

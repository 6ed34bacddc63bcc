/*
 * Posts the credentials and wraps the entire reply in a SettingsDetails returned by getResult,
 * which stays null until parse runs.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.SettingsDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSettings extends APIMethod {
	
	private SettingsDetails mDetails;

	public GetSettings(Context context) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	public SettingsDetails getResult() {
		return mDetails;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getSettings";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// A second parse on the same instance replaces the earlier SettingsDetails rather than
		// merging into it.
		mDetails = new SettingsDetails(json);
		return true;
	}

}

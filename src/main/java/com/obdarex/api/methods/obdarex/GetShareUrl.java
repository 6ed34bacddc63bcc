/*
 * Posts an item id with the user's credentials to getShareUrl and keeps one string from the reply
 * for getShareURL.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShareUrl extends APIMethod {
	private String mShareURL;

	public GetShareUrl(Context context, String itemId) {
		super(context);
		addParams("itemId", itemId);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
	}

	public String getShareURL() {
		return mShareURL;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/getShareUrl";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// The value is read from the imageUrl key, not from shareUrl as in SetImageShare.
		// optString gives an empty string when the key is absent, so mShareURL is non-null once
		// parse has run.
		mShareURL = response.optString("imageUrl");
		
		return true;
	}
	

}

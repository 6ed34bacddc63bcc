/*
 * Posts an item id with the credentials and keeps the shareUrl string from the reply, exposed by
 * getShareURL.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class IsImageShareExists extends APIMethod {

	private String mShareURL;

	public IsImageShareExists(Context context, String itemId) {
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
		// The only call in this package under WCFObdarex.svc rather than WCFUser.svc.
		return "/WCFObdarex.svc/isImageShareUrlExist";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// optString gives an empty string when shareUrl is absent, so after parse getShareURL is
		// never null; null means parse has not run.
		mShareURL = json.optString("shareUrl");
		return true;
	}

}

/*
 * Posts the credentials plus friendObdarexId and builds a MeMore from the whole reply; getMeMore
 * returns null until parse runs.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.MeMore;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileMore extends APIMethod {

	private MeMore mMeMore;

	public GetProfileMore(Context context,String friendObdarexId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// friendObdarexId is added as given; null or empty values pass through.
		addParams("friendObdarexId", friendObdarexId);
	}

	public MeMore getMeMore() {
		return mMeMore;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getProfileMore";
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mMeMore = new MeMore(json);
		return true;
	}

}

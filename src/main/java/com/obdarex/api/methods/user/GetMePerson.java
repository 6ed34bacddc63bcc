/*
 * Posts the credentials with a page number and builds a MePerson from the entire reply. getResult
 * returns null until parse runs, and each instance fetches only the page given to its constructor.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.MePerson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMePerson extends APIMethod {
	
	private MePerson mMePerson;

	public GetMePerson(Context context, int page) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// page is sent as given; there is no lower bound or zero check here.
		addParams("page", page);
	}

	public MePerson getResult() {
		return mMePerson;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}


	@Override
	protected String getPath() {
		return "/WCFUser.svc/getMePerson";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mMePerson = new MePerson(json);
		return true;
	}
	

}

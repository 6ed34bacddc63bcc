/*
 * Reuses GetMe's request type and parsing, so the reply becomes a Me read through getResult, but
 * posts to getProfileStats and adds friendObdarexId.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;

public class GetProfileStats extends GetMe {

	public GetProfileStats(Context context,String friendObdarexId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// friendObdarexId is the one parameter GetMe's constructor does not already add.
		addParams("friendObdarexId", friendObdarexId);
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getProfileStats";
	}

}

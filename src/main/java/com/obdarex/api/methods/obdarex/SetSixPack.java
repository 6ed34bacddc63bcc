/*
 * Sends a batch of card ids with the user's credentials and reads back whether the pack should be
 * refreshed. shouldUpdatePack returns false before parse and also when the reply lacks updatePack.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a list of card ids in one request under cardObdarexId, the same key SetCardAns uses for a
 * single id.
 */
public class SetSixPack extends APIMethod {
	private boolean mUpdatePack;

	public SetSixPack(Context context, ArrayList<Object> ids) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// The ArrayList of Object is handed to addParams as is, and the element types are not
		// checked here.
		addParams("cardObdarexId", ids);
	}

	public boolean shouldUpdatePack() {
		return mUpdatePack;
	}
	

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}
	
	@Override
	protected String getPath() {
		return "/WCFObdarex.svc/setSixPack";
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		// optBoolean yields false when updatePack is missing.
		mUpdatePack = response.optBoolean("updatePack");
		return true;
	}
	

}

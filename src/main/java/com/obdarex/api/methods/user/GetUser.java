/*
 * Posts the credentials with an obdarexId, builds an ObdarexUser from the reply, and stores it
 * both on the instance and in a process-wide map that getCachedUser reads without sending a
 * request. The map grows only when a parse succeeds, and an entry is replaced each time the same
 * id is parsed again.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUser extends APIMethod {
	
	/**
	 * A static cache that all instances share for the life of the process. Each parsed user
	 * replaces any earlier entry with the same obdarex id.
	 */
	private static HashMap<String, ObdarexUser> sUsers = new HashMap<String, ObdarexUser>();

	private ObdarexUser mUser;

	public GetUser(Context context, String obdarexId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("obdarexId", obdarexId);
	}
	
	/**
	 * Returns null for an id that has never been parsed.
	 */
	public static ObdarexUser getCachedUser(String obdarexId) {
		return sUsers.get(obdarexId);
	}

	public ObdarexUser getUser() {
		return mUser;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getUser";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mUser = new ObdarexUser(json);
		// The key is the id inside the reply, not the requested obdarexId, so a lookup hits only
		// when the two match.
		sUsers.put(mUser.getObdarexId(), mUser);
		return true;
	}

}

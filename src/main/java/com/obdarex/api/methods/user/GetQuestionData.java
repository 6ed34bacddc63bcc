/*
 * Posts the credentials with a qType and builds a QuestionData from the whole reply;
 * DeleteQuestionData takes the same qType. getResult returns null until parse runs.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.QuestionData;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQuestionData extends APIMethod {

	private QuestionData mResult;

	public GetQuestionData(Context context, int qType) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		// qType is sent unchecked; no range is enforced here.
		addParams("qType", qType);
	}

	public QuestionData getResult() {
		return mResult;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getQuestionData";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mResult = new QuestionData(json);
		return true;
	}

}

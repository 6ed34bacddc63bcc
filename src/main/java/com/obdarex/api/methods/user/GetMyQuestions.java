/*
 * Posts the credentials and turns each entry of the reply's categoryQuestions array into a
 * QuestionsCategory, appended in server order to the list getResult returns. That list exists from
 * construction, so it is empty rather than null before parse.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.QuestionsCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyQuestions extends APIMethod {

	private ArrayList<QuestionsCategory> mQuestionsCategory;

	public GetMyQuestions(Context context) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		mQuestionsCategory = new ArrayList<QuestionsCategory>();
	}

	public ArrayList<QuestionsCategory> getResult() {
		return mQuestionsCategory;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getMyQuestions";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// An absent or non-array categoryQuestions leaves the list empty, yet parse still returns
		// true.
		JSONArray array = json.optJSONArray("categoryQuestions");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Each element is passed on, including null from optJSONObject for a non-object
				// element, so unlike GetBlockedContacts no element is skipped.
				JSONObject q = array.optJSONObject(i);
				mQuestionsCategory.add(new QuestionsCategory(q));
			}
		}
		return true;
	}

}

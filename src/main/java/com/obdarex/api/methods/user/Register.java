/*
 * Posts the credentials with the chosen registration answers as a JSON array and reads back an
 * integer registrationStatus. Building the array sits in a try block, so a failure is logged and
 * the request is built without selectedRegistrationItems.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.RegisterAnswer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends APIMethod {
	
	private int mRegisterStatus;

	public Register(Context context, ArrayList<RegisterAnswer> answers) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		try {
			final JSONArray answersArray = new JSONArray();
			// A null answers list throws inside the try; it is logged, and the parameter is left
			// out.
			for (int i = 0; i < answers.size(); i++) {
				// Each RegisterAnswer is put into the array as is, in list order.
				answersArray.put(answers.get(i));
			}
			addParams("selectedRegistrationItems", answersArray);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	

	public int getRegisterStatus() {
		return mRegisterStatus;
	}


	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}


	@Override
	protected String getPath() {
		return "/WCFUser.svc/register";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// The whole reply is logged before any field is read.
		Logger.l("response: "+json);
		// getInt throws JSONException when registrationStatus is missing or not numeric, so parse
		// throws instead of returning true, and getRegisterStatus stays at the int default of 0.
		mRegisterStatus = json.getInt("registrationStatus");
		return true;
	}
	

}

/*
 * Posts the user's credentials and splits the reply into two lists of ContactRequest, pending
 * requests and suggestions. Both lists are created empty in the constructor and filled only by
 * parse; each entry of the suggestions list has markAsSuggestion called on it before it is stored.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ContactRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactsRequests extends APIMethod {

	private ArrayList<ContactRequest> mOpenRequests;
	private ArrayList<ContactRequest> mSuggestions;

	public GetContactsRequests(Context context) {
		super(context);
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		mOpenRequests = new ArrayList<ContactRequest>();
		mSuggestions = new ArrayList<ContactRequest>();
	}

	public ArrayList<ContactRequest> getOpenRequests() {
		return mOpenRequests;
	}
	
	public ArrayList<ContactRequest> getSuggestions() {
		return mSuggestions;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getContactRequests";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// The variable named news holds the "openRequests" array; if it is absent or not an array,
		// mOpenRequests stays empty.
		JSONArray news = json.optJSONArray("openRequests");
		if (news != null) {
			for (int i = 0; i < news.length(); i++) {
				JSONObject item = news.optJSONObject(i);
				if (item != null) {
					// Inserting at index 0 reverses server order: a reply [A, B, C] yields [C, B,
					// A]. Non-object elements are skipped.
					mOpenRequests.add(0,new ContactRequest(item));
				}
			}
		}
		// Read independently of openRequests, so a reply may fill either list alone.
		JSONArray suggestions = json.optJSONArray("suggestions");
		if (suggestions != null) {
			for (int i = 0; i < suggestions.length(); i++) {
				JSONObject item = suggestions.optJSONObject(i);
				if (item != null) {
					ContactRequest cr = new ContactRequest(item);
					// The flag is set before insertion, so every entry in mSuggestions has had
					// markAsSuggestion called.
					cr.markAsSuggestion();
					mSuggestions.add(0,cr);
				}
			}
		}
		return true;
	}

}

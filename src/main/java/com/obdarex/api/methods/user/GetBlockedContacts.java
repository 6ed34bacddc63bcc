/*
 * Posts the user's credentials and collects the returned blocked contacts into a list that
 * getResult exposes once parse has run. The list is created in the constructor, so it is empty,
 * not null, before parse or when the reply holds no contacts.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBlockedContacts extends APIMethod {

	private ArrayList<Contact> mContacts;

	public GetBlockedContacts(Context context) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		mContacts = new ArrayList<Contact>();
	}

	public ArrayList<Contact> getResult() {
		return mContacts;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getBlockedContacts";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// optJSONArray yields null when "contacts" is absent or not an array, leaving the list
		// empty while parse still returns true.
		JSONArray contactsArray = json.optJSONArray("contacts");
		if (contactsArray != null) {
			for (int i = 0; i < contactsArray.length(); i++) {
				// Elements that are not JSON objects come back null from optJSONObject and are
				// skipped, so [ {..}, 5, {..} ] gives two contacts, appended in server order.
				JSONObject contact = contactsArray.optJSONObject(i);
				if (contact != null) {
					mContacts.add(new Contact(contact));
				}
			}
		}
		return true;
	}

}

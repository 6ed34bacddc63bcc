package com.obdarex.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's contacts filtered by a source selector and an optional Hash, then keeps the
 * returned contacts and the reply's Hash for the caller. getResponse and getHash hold the parsed
 * results only after parse has run.
 */
public class GetContacts extends APIMethod{
	
	/**
	 * Values for the contactSource parameter; the constructor sends whatever int it is given
	 * without checking it against these.
	 */
	public static final int SOURCE_ALL = 0;
	public static final int SOURCE_OBDAREX = 1;
	public static final int SOURCE_PHONEBOOK = 2;

	private String mHash;
	private ArrayList<Contact> mContacts;

	public GetContacts(Context context, int contactSource, String hash) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("contactSource", contactSource);
		// TextUtils.isEmpty is true for null or "", so in both cases the Hash parameter is left
		// out entirely rather than sent blank.
		if (!TextUtils.isEmpty(hash)) {
			addParams("Hash", hash);
		}
		mContacts = new ArrayList<Contact>();
	}



	public ArrayList<Contact> getResponse() {
		return mContacts;
	}

	public String getHash() {
		return mHash;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getContacts";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// optString gives an empty string, not null, when the reply has no Hash, so getHash is
		// null only before parse runs.
		mHash = json.optString("Hash");
		final JSONArray contacts = json.optJSONArray("contacts");
		if (contacts != null) {
			for (int i = 0; i < contacts.length(); i++) {
				// getJSONObject throws JSONException for a non-object element, ending parse
				// partway with the earlier contacts already added.
				final JSONObject c = contacts.getJSONObject(i);
				mContacts.add(new Contact(c));
			}
		}
		return true;
	}

}

/*
 * Runs a GET search and builds FeedItem objects from the "items" array, or rebuilds them from a
 * cached response string. Each parse saves the raw response to the "last_search_result"
 * preference, which is the form the cache constructor can later be given.
 */
package com.obdarex.api.methods.filter;

import android.content.Context;

import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleSearch extends APIMethod {

	private ArrayList<FeedItem> mItems;
	private boolean mNext;

	public PeopleSearch(Context context, boolean next) {
		super(context);
		mNext = next;
		mItems = new ArrayList<FeedItem>();
	}

	/**
	 * Parses the cache as if it came from the server, with next false; bad JSON leaves the list
	 * empty. Parsing also writes the same content back to the preference.
	 */
	public PeopleSearch(Context context, String cache) {
		this(context, false);

		try {
			JSONObject response = new JSONObject(cache);
			parse(response);
		} catch (Exception e) {

		}
	}

	public ArrayList<FeedItem> getItems() {
		return mItems;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		// Gives next=1 when built with next true, otherwise next=0.
		return "/items/search?next=" + (mNext ? "1" : "0");
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
		JSONArray items;

		items = responseObject.optJSONArray("items");
		if (items != null) {

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);

				if (item != null) {
					mItems.add(new FeedItem(item));
				}
			}
		}

		if (responseObject != null) {
			Pref.setPrefString("last_search_result", responseObject.toString());
		}

		return true;
	}
}

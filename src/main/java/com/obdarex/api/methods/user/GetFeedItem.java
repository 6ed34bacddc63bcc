/*
 * Posts the credentials and an item id to fetch a single feed entry, wrapping the reply's feedItem
 * object in a FeedItem returned by getItem. getItem is null until parse runs.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedItem extends APIMethod {

	private FeedItem mItem;

	public GetFeedItem(Context context, String itemId) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("itemId", itemId);
	}

	public FeedItem getItem() {
		return mItem;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getFeedItem";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// optJSONObject returns null when feedItem is missing or not an object, and that value
		// goes straight to the FeedItem constructor.
		final JSONObject feedItem = json.optJSONObject("feedItem");
		mItem = new FeedItem(feedItem);
		return true;
	}

}

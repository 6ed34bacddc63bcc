/*
 * Requests a batch of feed entries, sending the credentials, the older flag, an optional orderId
 * and a feedType, and collects the returned FeedItem objects. getItems returns an empty list
 * before parse runs or when the reply has no items.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeed extends APIMethod {

	/**
	 * Values for feedType; the constructor sends any other int unchanged.
	 */
	public static final int TYPE_ME = 1;
	public static final int TYPE_ALL = 2;

	private ArrayList<FeedItem> mItems;

	public GetFeed(Context context, boolean older, String orderId, int type) {
		super(context);
		addParams("valId", ((App)context.getApplicationContext()).getUserId_2());
		addParams("token", ((App)context.getApplicationContext()).getUserToken());
		addParams("device", ((App)context.getApplicationContext()).getDeviceId_2());
		addParams("older", older);
		// When StringUtils.isEmpty reports orderId empty, the parameter is left out instead of
		// being sent blank.
		if (!StringUtils.isEmpty(orderId)) {
			addParams("orderId", orderId);
		}
		addParams("feedType", type);
		mItems = new ArrayList<FeedItem>();
	}

	public ArrayList<FeedItem> getItems() {
		return mItems;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFUser.svc/getFeed";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// A missing or non-array feedItems leaves the list empty; non-object elements are skipped,
		// and the rest are appended in server order, unlike GetNews, which reverses.
		JSONArray items = json.optJSONArray("feedItems");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item != null) {
					mItems.add(new FeedItem(item));
				}
			}
		}
		return true;
	}

}

/*
 * Posts the user id, token, device id and a hash to fetch the inbox, and builds InboxItem objects
 * from "inboxItems". While parsing it tracks the newest talk date and stores it as the
 * "last_inbox_hash" preference. It then sorts the items by talk date from oldest to newest.
 */
package com.obdarex.api.methods.talk;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.InboxItem;
import com.obdarex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInbox extends APIMethod {
	private ArrayList<InboxItem> mItems;

	public GetInbox(Context context, String hashToken) {
		super(context);

		addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
		addParams("token", ((App) context.getApplicationContext()).getUserToken());
		addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());

		// An empty hash is still sent, as an empty string, rather than left out.
		if (!StringUtils.isEmpty(hashToken)) {
			addParams("Hash", hashToken);
		} else
			addParams("Hash", "");

		mItems = new ArrayList<InboxItem>();
	}

	public ArrayList<InboxItem> getResult() {
		return mItems;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFTalk.svc/getInbox";
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
		JSONArray items;
		// Starts at 0, so an empty or missing array stores "0" as the hash.
		long mostRecent = 0;
		long temp = 0;

		items = responseObject.optJSONArray("inboxItems");
		if (items != null) {

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);

				if (item != null) {
					InboxItem obItem = new InboxItem(item);
					mItems.add(obItem);

					temp = obItem.getTalkDate();
					if (temp > mostRecent)
						mostRecent = temp;
				}
			}
		}
		Pref.setPrefString("last_inbox_hash", String.valueOf(mostRecent));
		// Compares the dates directly rather than subtracting them, so a large gap between dates
		// cannot overflow the int result.
		Collections.sort(mItems, new Comparator<InboxItem>() {
			@Override
			public int compare(InboxItem o1, InboxItem o2) {
				long x1 = o1.getTalkDate();
				long x2 = o2.getTalkDate();
				return x1 > x2 ? 1 : x1 < x2 ? -1 : 0;
			}
		});
		return true;
	}
}

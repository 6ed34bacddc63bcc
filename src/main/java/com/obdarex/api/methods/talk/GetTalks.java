/*
 * Posts the user's credentials, the friend id and an older flag to fetch talk items. Each object
 * in "talkItems" becomes a TalkItem, and the items are kept in the order the server sent them.
 */
package com.obdarex.api.methods.talk;

import android.content.Context;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.TalkItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTalks extends APIMethod {
	private ArrayList<TalkItem> mItems;

	public GetTalks(Context context, String friendId, TalkItem lastTalk, boolean older) {
		super(context);

		addParams("valId", ((App) context.getApplicationContext()).getUserId_2());
		addParams("token", ((App) context.getApplicationContext()).getUserToken());
		addParams("device", ((App) context.getApplicationContext()).getDeviceId_2());
		addParams("friendObdarexId", friendId);
		addParams("older", older);

		// With no previous talk the parameter is left out; otherwise the talk's date, not an id
		// field, is sent under talkId.
		if (lastTalk != null) {
			addParams("talkId", lastTalk.getTalkDate());

		}

		mItems = new ArrayList<TalkItem>();
	}

	/**
	 * Empty until parse has run; a missing array or entries that are not objects add nothing.
	 */
	public ArrayList<TalkItem> getResult() {
		return mItems;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFTalk.svc/getTalks";
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
		JSONArray items;

		items = responseObject.optJSONArray("talkItems");
		if (items != null) {

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);

				if (item != null) {
					mItems.add(new TalkItem(item));
				}
			}
		}

		return true;
	}
}

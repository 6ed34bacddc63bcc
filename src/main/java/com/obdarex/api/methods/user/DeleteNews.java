/*
 * Sends a DELETE for one news item, naming it by its id in the URL path instead of by request
 * parameters, and accepts any parsed reply since the body holds nothing to read.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteNews extends APIMethod {

	private String mNewsId;

	/**
	 * Only the id is kept from the item, read once here, so the path is fixed when the method is
	 * built.
	 */
	public DeleteNews(Context context, NewsItem ni) {
		super(context);
		mNewsId = ni.getNewsId();
	}

	@Override
	protected int getRequestType() {
		return REQUEST_DELETE;
	}

	@Override
	protected String getPath() {
		return "/users/me/news/" + mNewsId;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

}

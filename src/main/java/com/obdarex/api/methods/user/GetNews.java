/*
 * Sends a GET for the user's news and splits the reply into news items, game invites and a
 * showNews flag. Both lists are filled by parse in reverse of server order, and the request
 * carries no parameters.
 */
package com.obdarex.api.methods.user;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.NewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNews extends APIMethod {

	/**
	 * Both lists are created at declaration, so getItems and getInvites return empty lists, not
	 * null, before parse.
	 */
	private ArrayList<NewsItem> mItems = new ArrayList<NewsItem>();
	private ArrayList<NewsItem> mInvites = new ArrayList<NewsItem>();

	private boolean mShowNews;

	public GetNews(Context context) {
		super(context);
	}

	public ArrayList<NewsItem> getItems() {
		return mItems;
	}
	
	public ArrayList<NewsItem> getInvites() {
		return mInvites;
	}

	public boolean shouldShowNews() {
		return mShowNews;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		return "/users/me/news";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		final JSONArray news = json.optJSONArray("news");
		if (news != null) {
			for (int i = 0; i < news.length(); i++) {
				JSONObject newsItem = news.optJSONObject(i);
				if (newsItem != null) {
					// Inserting at index 0 reverses order: news [N1, N2] becomes [N2, N1];
					// non-object elements are skipped.
					mItems.add(0,new NewsItem(newsItem));
				}
			}
		}
		final JSONArray invites = json.optJSONArray("gameInvites");
		if (invites != null) {
			for (int i = 0; i < invites.length(); i++) {
				JSONObject newsItem = invites.optJSONObject(i);
				if (newsItem != null) {
					// Invites are reversed the same way and kept apart from the news items.
					mInvites.add(0,new NewsItem(newsItem));
				}
			}
		}
		// optBoolean gives false when showNews is absent, so shouldShowNews defaults to false.
		mShowNews = json.optBoolean("showNews");
		return true;
	}

}

/*
 * Fetches post options with a GET and builds a PostOption for each object in the "options" array.
 * When at least one option is held, it saves the whole response JSON in preferences under
 * last_post_options.
 */
package com.obdarex.api.methods;

import android.content.Context;

import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PostOption;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPostOptions extends APIMethod {

	private ArrayList<PostOption> mOptions;
	
	public GetPostOptions(Context context) {
		super(context);
		mOptions = new ArrayList<PostOption>();
	}
	
	public ArrayList<PostOption> getOptions() {
		return mOptions;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		return "/global/postoptions";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		JSONArray items = json.optJSONArray("options");
		JSONObject item;
		// A missing array adds nothing, and elements that are not objects are skipped.
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				item = items.optJSONObject(i);
				if (item != null) {
					mOptions.add(new PostOption(item));
				}
			}
		}
		
		// Because it only saves when options exist, a reply with no options does not overwrite the
		// stored copy.
		if (!mOptions.isEmpty()) {
			Pref.setPrefString("last_post_options", json.toString());
		}
		
		return true;
		
	}

}

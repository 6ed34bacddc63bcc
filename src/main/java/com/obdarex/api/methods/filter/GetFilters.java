/*
 * Fetches the current user's filter list with a GET request and turns each JSON object of the
 * "filters" array into a Filter kept in mFilters. Each item is prepended, so the list ends in
 * reverse server order. A locally built filter of type 6 is then prepended if no item of that type
 * came back. Callers read the result through getItems after parse has run.
 */
package com.obdarex.api.methods.filter;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Filter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFilters extends APIMethod {

	/**
	 * Filled only by parse and addProximityFilter; getItems returns this same list, not a copy.
	 */
	private ArrayList<Filter> mFilters;

    public GetFilters(Context context) {
		super(context);
		mFilters = new ArrayList<Filter>();
	}

	public ArrayList<Filter> getItems() {
		return mFilters;
	}

	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		return "/users/me/filters";
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
		JSONArray items;

		items = responseObject.optJSONArray("filters");
		if (items != null) {

			// Entries that are not objects give null from optJSONObject and are skipped; inserting
			// at index 0 turns server items a, b, c into c, b, a.
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);

				if (item != null) {
					mFilters.add(0, new Filter(item));
				}
			}
		}

        // filter type 6 is the proximity filter
        boolean hasProximity = false;
        // Stops at the first match; an empty list leaves the flag false, so the filter is added.
        for(int i = 0; !hasProximity && i < mFilters.size(); i++){
            hasProximity =  6 == mFilters.get(i).getType();
        }

        if(!hasProximity){
            addProximityFilter();
        }

		return true;
	}

    /**
     * Builds the JSON shape that Filter reads and prepends it as the first entry. It has two
     * content options: a preselected text entry with an empty query param, and a slider with
     * values 0.1, 130, 150 whose query param holds the {x} placeholder that SetFilters fills. Any
     * failure while building is swallowed, and then nothing is added.
     */
    private void addProximityFilter(){
        try {
            JSONObject json = new JSONObject();
            json.put("name", "proximity");
            json.put("title", "Enter search radius");
            json.put("selected", false);
            json.put("filterType", 6);
            json.put("defaultName", "proximity");
            json.put("qType", 0);
            json.put("icon", "http://media.example/static/general_icon.png");

            JSONArray content = new JSONArray();

            JSONObject contentItem;
            contentItem = new JSONObject();
            contentItem.put("default", "All around");
            contentItem.put("selected", true);
            contentItem.put("type", "text");
            contentItem.put("id", "0");
            contentItem.put("queryParam", "");
            content.put(contentItem);

            contentItem = new JSONObject();
            contentItem.put("default", "");
            contentItem.put("selected", false);
            contentItem.put("type", "slider");
            JSONArray values = new JSONArray();
            values.put(0.1f);
            values.put(130);
            values.put(150);
            contentItem.put("values", values);
            contentItem.put("id", "1");
            contentItem.put("queryParam", "proximity={x}");
            content.put(contentItem);
            json.put("content", content);
            mFilters.add(0, new Filter(json));
        } catch (Exception e){

        }

    }
}

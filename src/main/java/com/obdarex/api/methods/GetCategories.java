/*
 * Posts to the categories service and turns each object-valued entry of the reply's "categories"
 * object into a QuestionsCategory, collected in the list that getStrings returns.
 */
package com.obdarex.api.methods;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.QuestionsCategory;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCategories extends APIMethod {

	private ArrayList<QuestionsCategory> mCategories = new ArrayList<QuestionsCategory>();
	
	public GetCategories(Context context) {
		super(context);
	}

	public ArrayList<QuestionsCategory> getStrings() {
		return mCategories;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFGlobal.svc/getCategories";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// A missing or non-object "categories" field leaves the list as it was; entries whose
		// values are not objects are skipped.
		JSONObject categories = json.optJSONObject("categories");
		if (categories != null) {

			// Categories are added in the order the JSONObject's keys() iterator yields them, not
			// by any field of the category.
			Iterator<String> iter = categories.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject category = categories.optJSONObject(key);
				if (category != null) {
					mCategories.add(new QuestionsCategory(category));
				}
			}
			
		}
		
		return true;
		
	}

}

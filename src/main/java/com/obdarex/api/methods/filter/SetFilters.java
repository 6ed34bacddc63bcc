/*
 * Posts the user's filters. Each Filter's string form is re-parsed into JSON and sent as the
 * "filters" array. Each selected detail with a query param adds one term to the "query" string.
 * All the work happens in the constructor through addParams, and parse only logs the reply.
 */
package com.obdarex.api.methods.filter;

import android.content.Context;
import android.text.TextUtils;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Filter;
import com.obdarex.api.data.FilterDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetFilters extends APIMethod {

	public SetFilters(Context context, ArrayList<Filter> filters) {
		super(context);

		JSONObject filter;
		ArrayList<JSONObject> filtersArray = new ArrayList<JSONObject>();
		StringBuilder query = new StringBuilder();

		// A filter whose toString is not valid JSON is left out of "filters" but can still add a
		// query term.
		for(Filter f : filters){

			try {
				filter =  new JSONObject(f.toString());
				filtersArray.add(filter);
			} catch (Exception e){
			}

			FilterDetails fd = f.getSelectedFilterDetails();
			if(fd != null){
				String qp = fd.getQueryParam();

				if(!TextUtils.isEmpty(qp)){

					String q = null;
					String valRange1;
					String valRange2;
					String type = fd.getType();

					// Text and icon use the param as is, range fills {x} and {y} from the first
					// two values, and slider fills {x} from the second float, so proximity={x}
					// with values 0.1, 130, 150 gives proximity=130.0. Textfield fills {x} only
					// when a value is set, and other types add nothing.
					if("text".equalsIgnoreCase(type) || "icon".equalsIgnoreCase(type)){
						q = fd.getQueryParam();
					}
					else if("range".equalsIgnoreCase(type)){
						valRange1 = String.valueOf(fd.getValues()[0]);
						valRange2 = String.valueOf(fd.getValues()[1]);
						q = fd.getQueryParam().replace("{x}", valRange1).replace("{y}", valRange2);
					}
					else if("slider".equalsIgnoreCase(type)){
						float[] values = fd.getValuesFloat();

						if(values != null && values.length > 1) {
                            q = fd.getQueryParam().replace("{x}", String.valueOf(values[1]));
                        }
					}
                    else if("textfield".equalsIgnoreCase(type)){
                        String value = fd.getValuesString();

                        if(!TextUtils.isEmpty(value)) {
                            q = fd.getQueryParam().replace("{x}", value);
                        }
                    }

					if(q != null){

						// Terms are joined with &, so a=1 and b=2 give a=1&b=2; with no terms the
						// query is an empty string.
						if(query.length() > 0) query.append("&");
						query.append(q);
					}

				}

			}


		}

		addParams("query", query.toString());
        JSONArray filterJSON = new JSONArray();
        // Written back to front, so the array holds the filters in reverse of the given list
        // order.
        for (int i = filtersArray.size() - 1; i >= 0; i--) {
            filterJSON.put(filtersArray.get(i));
        }

		addParams("filters", filterJSON);
	}

	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/users/me/filters";
	}

	@Override
	protected boolean parse(JSONObject responseObject) throws JSONException {
		Logger.l(responseObject.toString());
		return true;
	}
}

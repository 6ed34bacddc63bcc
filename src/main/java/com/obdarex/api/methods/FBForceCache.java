/*
 * Builds a GET request that asks the Facebook Graph root to scrape the given page again. The page
 * address is URL-encoded into the id parameter, and the response body is ignored.
 */
package com.obdarex.api.methods;

import android.content.Context;

import com.obdarex.api.APIMethod;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FBForceCache extends APIMethod {

	private String mURL;

	public FBForceCache(Context c, String url, String accessToken) {
		
		super(c);
		
		try {
			
			// On any encoding exception, url keeps its raw value and is used unchanged.
			url = URLEncoder.encode(url, "utf8");
			
		} catch (Exception e) {
			
		}
		
		mURL = "https://graph.facebook.com/?id=" + url + "&scrape=true&access_token=" + accessToken;
				
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		return mURL;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

}

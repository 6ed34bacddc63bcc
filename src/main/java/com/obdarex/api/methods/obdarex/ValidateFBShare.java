/*
 * Builds a Facebook Graph request that asks for url to be scraped, using the active Facebook
 * session's access token. The URL is built once in the constructor and returned by getPath. parse
 * reads nothing from the reply.
 */
package com.obdarex.api.methods.obdarex;

import android.content.Context;

import com.obdarex.api.APIMethod;
import com.facebook.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateFBShare extends APIMethod {

	private String mURL;
	
    public ValidateFBShare(Context context, String url) {
		super(context);
		
		try {
			// With no active session, or if encoding fails, mURL stays null, so getPath returns
			// null.
			if (Session.getActiveSession() != null) {
				// URLEncoder escapes url so that its own query characters do not split this query
				// string. The name utf8 is accepted as a charset alias.
				mURL = "https://graph.facebook.com/?id=" + URLEncoder.encode(url, "utf8") + "&scrape=true&access_token=" + Session.getActiveSession().getAccessToken();
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	protected int getRequestType() {
		// Unlike the other calls here, this uses REQUEST_GET and a full URL as its path.
		return REQUEST_GET;
	}

	@Override
	protected String getPath() {
		return mURL;
	}

	@Override
	protected boolean parse(JSONObject response) throws JSONException {
		return true;
	}

}

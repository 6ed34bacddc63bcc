/*
 * Sends the app version, device id and platform to the wakeUp service and wraps the whole reply in
 * a WakeUpResponse. WakeUpResponse reads its fields on demand from the wrapped JSON through the
 * ObdarexObject getters, and getResponse stays null until parse runs. It is Parcelable by writing
 * the JSON as one string and rebuilding itself from that string.
 */
package com.obdarex.api.methods;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexObject;
import com.obdarex.utils.VersionUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WakeUp extends APIMethod {

	private WakeUpResponse mResponse;
	
	public WakeUp(Context c) {
		
		super(c);
		
		String version = VersionUtils.getVersion(c);
		addParams("appVersion", version);		
		// The cast requires the context's application object to be an App; any other Application
		// class throws a ClassCastException.
		addParams("device", ((App) c.getApplicationContext()).getDeviceId_2());
		addParams("platform", 1);
		
	}
	
	public WakeUpResponse getResponse() {
		return mResponse;
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFGlobal.svc/wakeUp";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		mResponse = new WakeUpResponse(json);
		return true;
		
	}
	
	public static class WakeUpResponse extends ObdarexObject implements Parcelable {
		
		private HashMap<String, String> mHashes;
		
		public WakeUpResponse(JSONObject j) {
			super(j);
		}

		/**
		 * Built on the first call and then returned as-is on every later call.
		 */
		public HashMap<String, String> getHashes() {
			if (mHashes == null) {
				mHashes = new HashMap<String, String>();
				JSONArray hashes = getArray("hashes");
				if (hashes != null) {
					JSONObject hash;
					for (int i = 0; i < hashes.length(); i++) {
						hash = hashes.optJSONObject(i);
						if (hash != null) {
							String key = hash.optString("key");		
							String value = hash.optString("value");
							// Pairs with an empty key or value are skipped, and a repeated key
							// keeps its last value. For example, [{key:a,value:1},{key:a,value:2}]
							// maps a to 2.
							if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
								mHashes.put(key, value);
							}							
						}
					}
				}
			}
			return mHashes;
		}
		
		public String getBaseURL() {
			return getString("baseUrl");
		}
		
		public String getFacebookScope() {
			return getString("fb_scope");
		}
		
		public String getVideoURL() {
			return getString("videoUrl");
		}
		
		public String getProfileURL() {
			return getString("profileUrl");
		}
		
		public boolean shoudlClearClientCache() {
			return getBoolean("clearClientCache");
		}
		
		public int getMessageType() {
			return getInt("messageType");
		}
		
		public String getMessageHeader() {
			return getString("messageHeader");
		}
		
		public String getMessage() {
			return getString("messageContent");
		}
		
		/**
		 * Returns {title, value} from the button_skip object, or null when that object is absent.
		 * A missing title or value comes back as an empty string.
		 */
		public String[] getSkipButton() {
			String[] retVal = null;
			JSONObject j = getJSON().optJSONObject("button_skip");
			if (j != null) {
				retVal = new String [] { j.optString("title"), j.optString("value")};	
			}			
			return retVal;
		}
		
		/**
		 * Same shape as getSkipButton, read from button_download.
		 */
		public String[] getDownloadButton() {
			String[] retVal = null;
			JSONObject j = getJSON().optJSONObject("button_download");
			if (j != null) {
				retVal = new String [] { j.optString("title"), j.optString("value")};	
			}			
			return retVal;
		}
		
		public static final Creator<WakeUpResponse> CREATOR = new Creator<WakeUp.WakeUpResponse>() {
			
			@Override
			public WakeUpResponse[] newArray(int size) {
				return new WakeUpResponse[size];
			}
			
			// A string that does not parse as JSON yields null instead of an exception.
			@Override
			public WakeUpResponse createFromParcel(Parcel source) {
				try {
					return new WakeUpResponse(source);
				} catch (JSONException e) {
					
				}
				return null;
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Only the JSON text is written, so the hash map cached by getHashes is rebuilt after
		 * unparceling.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(getJSON().toString());
		}
		
		protected WakeUpResponse(Parcel in) throws JSONException {
		    this(new JSONObject(in.readString()));
		 }

		
		
	}

}

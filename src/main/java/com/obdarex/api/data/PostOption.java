/*
 * Read-only view of one option record: each getter fetches a fixed key from the wrapped JSON, and
 * parcelling passes that JSON as a single string which the Parcel constructor reparses.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PostOption extends ObdarexObject implements Parcelable{

	
	public PostOption(JSONObject json) {
		super(json);
	}


	public String getName() {
		return getString("name");
	}
	public String getOptionId() {
		return getString("id");
	}	
	public boolean isCustom() {
		return getBoolean("custom");
	}
	public int getMax() {
		return getInt("max");
	}
	public String getQuestion() {
		return getString("question");
	} 
	public boolean isEditable() {
		return getBoolean("edit");
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<PostOption> CREATOR
	            = new Parcelable.Creator<PostOption>() {
	        // Yields null instead of an exception when the string cannot be parsed as JSON.
	        public PostOption createFromParcel(Parcel in) {
	        	PostOption obj = null;
				try {
					obj = new PostOption(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public PostOption[] newArray(int size) {
	            return new PostOption[size];
	        }
	    };
	    
	    /**
	     * Delegates to the JSON constructor, so a round trip through a Parcel gives an object
	     * backed by a freshly parsed copy of the same JSON.
	     */
	    protected PostOption(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}
}

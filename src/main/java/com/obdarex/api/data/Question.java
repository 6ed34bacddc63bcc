/*
 * Holds one question's fields in its wrapped JSON; the getters and the two setters use the same
 * keys, "exist" and "qType", and writeToParcel sends the JSON as one string that the Parcel
 * constructor reparses.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Question extends ObdarexObject implements Parcelable{

	
	public Question(JSONObject json) {
		super(json);
	}
	
	public boolean isExists() {
		return getBoolean("exist");
	}
	public int getOrder() {
		return getInt("order");
	}
	public int getType(){
		return getInt("qType");
	}

	public String getTitle(){
		return getString("title");
	}

	public String getDesc(){
		return getString("description");
	}

	public void setExists(boolean value) {
		setBoolean("exist", value);
	}
	public void setType(int value) {
		setInt("qType", value);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<Question> CREATOR
	            = new Parcelable.Creator<Question>() {
	        // Returns null when the parcelled string is not valid JSON, so callers of the creator
	        // must allow for a null Question.
	        public Question createFromParcel(Parcel in) {
	        	Question obj = null;
				try {
					obj = new Question(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public Question[] newArray(int size) {
	            return new Question[size];
	        }
	    };
	    
	    protected Question(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}

}

/*
 * Wraps one talk message; the constructor keeps the optional "reference" object and copies its
 * "bubbles" into an int array, while the other getters read keys of the wrapped JSON. Parcelling
 * sends the JSON as a string and the reference data is rebuilt from it on reading.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkItem extends ObdarexObject implements Parcelable{

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_BUBBLE = 1;
	
	private JSONObject mReference;
	/**
	 * Stays null unless the reference holds a non-empty "bubbles" array; non-numeric entries
	 * become 0.
	 */
	private int mReferenceBubbles[];
	

	public TalkItem(JSONObject json) {
		super(json);
		
		int i;
		
		mReference = json.optJSONObject("reference");
		if (null != mReference) {
			JSONArray  jsonArr = mReference.optJSONArray("bubbles");
			if (null != jsonArr && jsonArr.length() > 0) {
				mReferenceBubbles = new int[jsonArr.length()];
				for (i = 0; i < mReferenceBubbles.length; i++){
					mReferenceBubbles[i] = jsonArr.optInt(i);
				}
			}
		}
		
	}
	public long getTalkDate() {
		return getLong("talkDate");
	}
	public String getTalkId() {
		return getString("talkId");
	}
	public String getTalkContent() {
		return getString("talkContent");
	}
	public boolean isSent(){
		return getBoolean("send");
	}
	public int getTalkType() {
		return getInt("talkType");
	}
	public boolean hasReference(){
		return null != mReference;
	}
	/**
	 * Call only when hasReference() is true, since mReference is otherwise null; optString gives
	 * "" for a missing title.
	 */
	public String getRefTitle(){
		return mReference.optString("title");
	}
	/**
	 * Same hasReference() precondition as getRefTitle.
	 */
	public String getRefText(){
		return mReference.optString("description");
	}
	public int[] getRefBubbles(){
		return mReferenceBubbles;
	}
	public String getTo(){
		return getString("to");
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<TalkItem> CREATOR
	            = new Parcelable.Creator<TalkItem>() {
	        // Returns null when the parcelled string is not valid JSON.
	        public TalkItem createFromParcel(Parcel in) {
	        	TalkItem obj = null;
				try {
					obj = new TalkItem(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public TalkItem[] newArray(int size) {
	            return new TalkItem[size];
	        }
	    };
	    
	    protected TalkItem(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}

}

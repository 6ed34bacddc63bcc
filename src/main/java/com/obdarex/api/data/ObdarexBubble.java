/*
 * JSON view of a bubble that holds a string "key" and an int "value", where isURL classifies the
 * key by its prefix. Parcelling stores the JSON text alone, and unparceling parses it again.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexBubble extends ObdarexObject implements Parcelable {

    public ObdarexBubble(JSONObject json) {
        super(json);
    }
    
    /**
     * @return the value
     */
    public int getValue() {
        // optInt yields 0 when "value" is missing or not numeric.
        return getInt("value");
    }
    
    public String getKey() {
        return getString("key");
    }
    
    public boolean isURL() {
        // Matches both the "http" and "https" prefixes; a missing key reads as "" from getString,
        // so the result is false rather than a NullPointerException.
        return getKey().startsWith("http");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlags) {
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexBubble> CREATOR = new Parcelable.Creator<ObdarexBubble>() {
        
        @Override
        public ObdarexBubble[] newArray(int aSize) {
            return new ObdarexBubble[aSize];
        }
        
        @Override
        public ObdarexBubble createFromParcel(Parcel aInput) {
            ObdarexBubble retVal = null;
            try {
                retVal = new ObdarexBubble(aInput);
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected ObdarexBubble(Parcel aInput) throws JSONException{
        this(new JSONObject(aInput.readString()));
    }

}

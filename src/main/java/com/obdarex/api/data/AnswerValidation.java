/*
 * Wraps a JSON object with string "key" and "value" fields and makes it Parcelable by writing the
 * whole JSON as one string. Unparceling parses that string back and hands it to the JSON
 * constructor, so nothing outside the JSON survives the trip.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerValidation extends ObdarexObject implements Parcelable {

    public AnswerValidation(JSONObject json) {
        super(json);
    }
    
    /**
     * @return the key
     */
    public String getKey() {
        return getString("key");
    }
    
    /**
     * @return the value
     */
    public String getValue() {
        return getString("value");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        // Only the JSON text goes into the parcel, and createFromParcel reads back that single
        // string.
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<AnswerValidation> CREATOR = new Parcelable.Creator<AnswerValidation>() {
        
        @Override
        public AnswerValidation[] newArray(int aSize) {
            return new AnswerValidation[aSize];
        }
        
        @Override
        public AnswerValidation createFromParcel(Parcel aInput) {
            // A parcel string that does not parse as JSON ends in null rather than an exception,
            // so callers of the creator may receive null.
            AnswerValidation retVal = null;
            try {
                retVal = new AnswerValidation(aInput);
                
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected AnswerValidation(Parcel aInput) throws JSONException{
        this(new JSONObject(aInput.readString()));
    }

}

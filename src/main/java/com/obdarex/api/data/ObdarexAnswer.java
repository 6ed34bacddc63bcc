/*
 * Read-only JSON view of one answer record: the given and correct answer texts, a title, a
 * description, an item id and two flags. It is passed between components as a Parcel that holds
 * only the JSON text, which the Parcel constructor parses back through the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexAnswer extends ObdarexObject implements Parcelable {

    public ObdarexAnswer(JSONObject json) {
        super(json);
    }
    
    public boolean isShared() {
        // A missing or non-boolean "shared" reads as false through optBoolean, and isCorrect works
        // the same way.
        return getBoolean("shared");
    }
    
    public String getTitle() {
        return getString("title");
    }

    public String getAnswer() {
        // Text fields read as "" when absent, so getAnswer and getCorrectAnswer on an empty record
        // return equal strings.
        return getString("answer");
    }
    
    public String getCorrectAnswer() {
        return getString("correctAnswer");
    }
    
    public boolean isCorrect() {
        return getBoolean("correct");
    }
    
    public String getItemId() {
        return getString("itemId");
    }
    
    public String getDescription() {
        return getString("description");
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexAnswer> CREATOR = new Parcelable.Creator<ObdarexAnswer>() {
        
        @Override
        public ObdarexAnswer[] newArray(int aSize) {
            return new ObdarexAnswer[aSize];
        }
        
        @Override
        public ObdarexAnswer createFromParcel(Parcel aInput) {
            ObdarexAnswer retVal = null;
            try {
                retVal = new ObdarexAnswer(aInput);
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected ObdarexAnswer(Parcel aInput) throws JSONException {
        this(new JSONObject(aInput.readString()));
    }

}

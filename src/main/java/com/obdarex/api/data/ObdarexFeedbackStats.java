/*
 * JSON view of one feedback statistic: a key, a value string that may carry a percent sign, and an
 * integer feedback type. getValueInt turns the value into a cached int, and the two type methods
 * map codes 0 to 5 onto a localized title string and a drawable id. Parcelling stores only the
 * JSON text, so the cache starts over after unparceling.
 */
package com.obdarex.api.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.Logger;
import com.lorlalia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexFeedbackStats extends ObdarexObject implements Parcelable {

    /**
     * -1 marks the parsed value as not yet known.
     */
    private int mValue = -1;
    
    public ObdarexFeedbackStats(JSONObject json) {
        super(json);
    }
    
    public String getKey() {
        return getString("key");
    }
    
    public String getValue() {
        return getString("value");
    }
    
    public int getValueInt() {
        // Because -1 is also the marker, a stored value of -1 or a failed parse is tried again on
        // every call.
        if(-1 == mValue) {
            try {
                // Strips every "%" before parsing, so "55%" gives 55; an empty or non-numeric
                // value throws, goes to Logger.l and leaves -1.
                mValue = Integer.parseInt(getValue().replace("%", ""));
            }catch (Exception e) {
                Logger.l(e);
            }
        }
        return mValue;
    }
    
    public int getFeedbackType() {
        return getInt("feedbackType");
    }
    
    public String getFeedbackTypeString(Context aContext) {
        // Codes 0 to 5 match ObdarexQuestion TYPE_PROFESSION to TYPE_AGE numerically. Any other type
        // returns null.
        String retVal = null;
        switch (getFeedbackType()) {
        case 0:
            retVal = aContext.getString(R.string.stats_title_occupation);
            break;
            
        case 1:
            retVal = aContext.getString(R.string.stats_title_country);
            break;
            
        case 2:
            retVal = aContext.getString(R.string.stats_title_relationship);
            break;
            
        case 3:
            retVal = aContext.getString(R.string.stats_title_music);
            break;
            
        case 4:
            retVal = aContext.getString(R.string.stats_title_show);
            break;
            
        case 5:
            retVal = aContext.getString(R.string.stats_title_age);
            break;
        }
        return retVal;
    }
    
    public int getFeedbackTypeIcon() {
        // Returns 0 for any type outside 0 to 5, using the same codes as getFeedbackTypeString.
        int retVal = 0;
        switch (getFeedbackType()) {
        case 0:
            retVal = R.drawable.stats_big_proffetion_icon;
            break;

        case 1:
            retVal = R.drawable.stats_big_country_icon;
            break;

        case 2:
            retVal = R.drawable.stats_big_hurt_icon;
            break;

        case 3:
            retVal = R.drawable.stats_big_music_icon;
            break;

        case 4:
            retVal = R.drawable.stats_big_show_icon;
            break;

        case 5:
            retVal = R.drawable.stats_big_age_icon;
            break;

        }
        return retVal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        // The cached mValue is not written; the receiver recomputes it from the JSON.
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexFeedbackStats> CREATOR = new Parcelable.Creator<ObdarexFeedbackStats>() {
        
        @Override
        public ObdarexFeedbackStats[] newArray(int aSize) {
            return new ObdarexFeedbackStats[aSize];
        }
        
        @Override
        public ObdarexFeedbackStats createFromParcel(Parcel aInput) {
            // Null when the parcelled text is not valid JSON.
            ObdarexFeedbackStats retVal = null;
            try {
                retVal = new ObdarexFeedbackStats(aInput);
                
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected ObdarexFeedbackStats(Parcel aInput) throws JSONException{
        this(new JSONObject(aInput.readString()));
    }

}

/*
 * Extends a question category with per-type feedback statistics taken from the "obdarexFeedbacks"
 * array. The constructor fills mObdarexFeedbacks once, and both query methods only read that list:
 * getFeedbacksByType filters it, and getTopFeedbacks picks the highest-valued stat for each type.
 * Parcelling writes the JSON text, and the Parcel constructor goes back through the JSON
 * constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feedback list is rebuilt from "obdarexFeedbacks" every time the object is constructed,
 * including after unparceling. It is not written back to the JSON.
 */
public class ObdarexCategoryStats extends QuestionsCategory implements Parcelable {

    /**
     * Never null; it stays empty when the array is missing or holds no objects.
     */
    private ArrayList<ObdarexFeedbackStats> mObdarexFeedbacks = new ArrayList<ObdarexFeedbackStats>();
    
    public ObdarexCategoryStats(JSONObject json) {
        super(json);
        JSONArray feedbacks = json.optJSONArray("obdarexFeedbacks");
        if(feedbacks != null) {
            for(int i = 0; i < feedbacks.length(); i++) {
                JSONObject feedback = feedbacks.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if(feedback != null) {
                    mObdarexFeedbacks.add(new ObdarexFeedbackStats(feedback));
                }
            }
        }
        
    }
    
    public ArrayList<ObdarexFeedbackStats> getFeedbacksByType(int aFeedbackType) {
        // Returns a new list in the original array order; an unmatched type gives an empty list,
        // not null.
        ArrayList<ObdarexFeedbackStats> retVal = new ArrayList<ObdarexFeedbackStats>();
        for(int i = 0 ; i < mObdarexFeedbacks.size(); i++) {
            ObdarexFeedbackStats s = mObdarexFeedbacks.get(i);
            if(s.getFeedbackType() == aFeedbackType) {
                retVal.add(s);
            }
        }
        return retVal;
    }
    
    public ArrayList<ObdarexFeedbackStats> getTopFeedbacks() {
        // Keyed by feedback type, each slot keeps the stat with the largest getValueInt seen so
        // far.
        HashMap<Integer, ObdarexFeedbackStats> stats = new HashMap<Integer, ObdarexFeedbackStats>();
        for(int i = 0 ; i < mObdarexFeedbacks.size(); i++) {
            ObdarexFeedbackStats s = mObdarexFeedbacks.get(i);
            ObdarexFeedbackStats hStat = stats.get(s.getFeedbackType());
            // The strict less-than means a tie keeps the earlier entry. Example: type 1 with "40%"
            // then "55%", plus type 0 with "10%", leaves {0:"10%", 1:"55%"}.
            if(hStat == null || hStat.getValueInt() < s.getValueInt()) {
                stats.put(s.getFeedbackType(), s);
            }
        }
        
        ArrayList<ObdarexFeedbackStats> retVal = new ArrayList<ObdarexFeedbackStats>();
        Iterator<Integer> iter = stats.keySet().iterator();
        while(iter.hasNext()) {
            retVal.add(stats.get(iter.next()));
        }
        // HashMap iteration order is unspecified, so the result is sorted ascending by feedback
        // type; the example above returns the type 0 stat and then the type 1 stat.
        Collections.sort(retVal, new Comparator<ObdarexFeedbackStats>() {

            @Override
            public int compare(ObdarexFeedbackStats aLhs, ObdarexFeedbackStats aRhs) {
                return aLhs.getFeedbackType() < aRhs.getFeedbackType() ? -1 : aLhs
                        .getFeedbackType() > aRhs.getFeedbackType() ? 1 : 0;
            }
        });
        
        return retVal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexCategoryStats> CREATOR = new Parcelable.Creator<ObdarexCategoryStats>() {
        
        @Override
        public ObdarexCategoryStats[] newArray(int aSize) {
            return new ObdarexCategoryStats[aSize];
        }
        
        @Override
        public ObdarexCategoryStats createFromParcel(Parcel aInput) {
            ObdarexCategoryStats retVal = null;
            try {
                retVal = new ObdarexCategoryStats(aInput);
                
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected ObdarexCategoryStats(Parcel aInput) throws JSONException{
        this(new JSONObject(aInput.readString()));
    }

}

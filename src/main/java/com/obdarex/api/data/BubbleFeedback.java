/*
 * Wraps one JSON feedback record: scalar fields are read on demand from the JSON held by the
 * ObdarexObject base, while the "bubblers" array is copied once into a list at construction.
 * Parceling writes the whole JSON as one string, and the CREATOR rebuilds an instance by reparsing
 * that string through the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleFeedback extends ObdarexObject implements Parcelable {

    private ArrayList<String> mBubblers = new ArrayList<String>();

    public BubbleFeedback(JSONObject json) {
        super(json);

        // A missing or non-array "bubblers" value leaves the list empty; each element is turned
        // into a string with optString.
        JSONArray jsonArray = json.optJSONArray("bubblers");
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                mBubblers.add(jsonArray.optString(i));
            }
        }
    }

    public String getKey(){
        return getString("key");
    }

    public String getValue(){
        return getString("value");
    }

    public String getBubble(){
        return getString("bubble");
    }

    public String getTotal(){
        return getString("total");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Creator<BubbleFeedback> CREATOR = new Creator<BubbleFeedback>() {
        @Override
        public BubbleFeedback createFromParcel(Parcel source) {
            BubbleFeedback bubble = null;
            try {
                bubble = new BubbleFeedback(source);
            } catch (JSONException e) {
            }
            // Returns null when the parceled string is not valid JSON.
            return bubble;
        }

        @Override
        public BubbleFeedback[] newArray(int size) {
            return new BubbleFeedback[size];
        }
    };

    protected BubbleFeedback(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

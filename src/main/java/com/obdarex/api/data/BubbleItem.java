/*
 * Holds one bubble entry built from JSON: its "bubblers" entries are copied into a list when the
 * object is constructed, and the other fields are looked up by key in the base object's JSON each
 * time a getter runs. Parcelable support sends the JSON as a single string and rebuilds through
 * the same constructor, so the list is refilled on the receiving side.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleItem extends ObdarexObject implements Parcelable {

    private ArrayList<String> mBubblers = new ArrayList<String>();

    public BubbleItem(JSONObject json) {
        super(json);

        JSONArray jsonArray = json.optJSONArray("bubblers");
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                mBubblers.add(jsonArray.optString(i));
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers are seen by later calls
     * but are never written back to the JSON and are lost when the object is parceled.
     */
    public ArrayList<String> getBubblers(){
        return mBubblers;
    }

    public String getTotal(){
        return getString("total");
    }

    public String getBubble(){
        return getString("bubble");
    }

    public int getBubbleId(){
        return getInt("bubbleId");
    }

    public String getBubbleName(){
        return getString("bubbleName");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Creator<BubbleItem> CREATOR = new Creator<BubbleItem>() {
        @Override
        public BubbleItem createFromParcel(Parcel source) {
            BubbleItem bubble = null;
            try {
                bubble = new BubbleItem(source);
            } catch (JSONException e) {
            }
            return bubble;
        }

        @Override
        public BubbleItem[] newArray(int size) {
            return new BubbleItem[size];
        }
    };

    protected BubbleItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

/*
 * Reads a networks object that holds two string arrays, offered and mine, into two lists in the
 * constructor. The lists are built only when the networks object exists. Callers therefore get
 * null lists for a response without it, and an empty list for a networks object that lacks either
 * array.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networks extends ObdarexObject implements Parcelable {
    private ArrayList<String> mOffered;
    private ArrayList<String> mMine;

    public Networks(JSONObject json) {
        super(json);
        JSONObject networks = json.optJSONObject("networks");
        if(networks != null) {
            // Every entry goes through optString without filtering, so each list keeps the array's
            // order and its length.
            mOffered = new ArrayList<String>();
            JSONArray offered = networks.optJSONArray("offered");
            if(offered != null) {
                for (int i = 0; i < offered.length(); i++) {
                    mOffered.add(offered.optString(i));
                }
            }

            mMine = new ArrayList<String>();
            JSONArray mine = networks.optJSONArray("mine");
            if(mine != null) {
                for (int i = 0; i < mine.length(); i++) {
                    mMine.add(mine.optString(i));
                }
            }
        }
    }

    public ArrayList<String> getOffered() {
        return mOffered;
    }

    public ArrayList<String> getMine() {
        return mMine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; unparceling rebuilds both lists from it.
        dest.writeString(getJSON().toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Networks> CREATOR = new Parcelable.Creator<Networks>() {

        @Override
        public Networks createFromParcel(Parcel source) {
            try {
                return new Networks(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Networks[] newArray(int size) {
            return new Networks[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected Networks(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

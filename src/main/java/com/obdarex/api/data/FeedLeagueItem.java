/*
 * Read-only view of one league entry from a feed item's "league" array, giving hits, the member id
 * and the first name through the inherited getters. It parcels as its JSON string and is rebuilt
 * by parsing that string through the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedLeagueItem extends ObdarexObject implements Parcelable {

    public FeedLeagueItem(JSONObject json) {
        super(json);
    }

    public int getHits() {
        return getInt("hits");
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    public String getFirstName() {
        return getString("fName");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<FeedLeagueItem> CREATOR = new Parcelable.Creator<FeedLeagueItem>() {
        @Override
        public FeedLeagueItem createFromParcel(Parcel source) {

            // Stays null when the parceled text is not valid JSON, so the creator can return null.
            FeedLeagueItem item = null;
            try {
                item = new FeedLeagueItem(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public FeedLeagueItem[] newArray(int size) {
            return new FeedLeagueItem[size];
        }
    };

    protected FeedLeagueItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

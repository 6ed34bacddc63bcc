/*
 * Read-only view of one game entry from a feed item's "games" feedback array, giving its item id,
 * date, player id, name and content through the inherited getters. It parcels as its JSON string
 * and is rebuilt by parsing that string through the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GameItem extends ObdarexObject implements Parcelable {

    public GameItem(JSONObject json) {
        super(json);
    }

    public String getItemId() {
        return getString("itemId");
    }

    public long getDate() {
        return getLong("date");
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    public String getName() {
        return getString("name");
    }

    public String getContent() {
        return getString("content");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<GameItem> CREATOR = new Parcelable.Creator<GameItem>() {
        @Override
        public GameItem createFromParcel(Parcel source) {

            GameItem item = null;
            try {
                item = new GameItem(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public GameItem[] newArray(int size) {
            return new GameItem[size];
        }
    };

    /**
     * Throws JSONException on invalid text, which createFromParcel turns into a null result.
     */
    protected GameItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

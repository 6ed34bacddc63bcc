/*
 * Wraps a JSON entry carrying content, a date as a long, an obdarexId and a name, plus a
 * "bubblers" array copied into a list during construction. All other values are fetched by key
 * from the base object's JSON on each call. Parcel transfer serializes the JSON to a string and
 * the creator reparses it, which refills the list.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubblerItem extends ObdarexObject implements Parcelable {
    
    private ArrayList<String> mBubblers = new ArrayList<String>();

    public BubblerItem(JSONObject json) {
        super(json);

        // Without a "bubblers" array the list stays empty rather than null.
        JSONArray jsonArray = json.optJSONArray("bubblers");
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                mBubblers.add(jsonArray.optString(i));
            }
        }
    }
    
    public String getContent(){
        return getString("content");
    }

    public long getDate(){
        return getLong("date");
    }

    public String getObdarexId(){
        return getString("obdarexId");
    }

    public String getName(){
        return getString("name");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<BubblerItem> CREATOR = new Parcelable.Creator<BubblerItem>() {

        @Override
        public BubblerItem createFromParcel(Parcel source) {
            BubblerItem item = null;
            try {
                item = new BubblerItem(source);
            } catch (JSONException e) {
            }
            // Stays null when the string read from the parcel cannot be parsed.
            return item;
        }

        @Override
        public BubblerItem[] newArray(int size) {
            return new BubblerItem[size];
        }
    };

    protected BubblerItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

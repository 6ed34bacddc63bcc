/*
 * Represents a single selectable option with an id and a name, both read from the wrapped JSON. It
 * carries no extra state, so parceling writes just the JSON string and unparceling reparses it,
 * yielding null if parsing fails.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BubbleOption extends ObdarexObject implements Parcelable {

    public BubbleOption(JSONObject json) {
        super(json);
    }

    /**
     * Overrides the base id lookup to read the "id" key as an int.
     */
    @Override
    public int getId(){
        return getInt("id");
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

    public static final Creator<BubbleOption> CREATOR = new Creator<BubbleOption>() {
        @Override
        public BubbleOption createFromParcel(Parcel source) {
            BubbleOption bubble = null;
            try {
                bubble = new BubbleOption(source);
            } catch (JSONException e) {
            }
            // Null here means the parcel held malformed JSON.
            return bubble;
        }

        @Override
        public BubbleOption[] newArray(int size) {
            return new BubbleOption[size];
        }
    };

    protected BubbleOption(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

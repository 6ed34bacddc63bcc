/*
 * Wraps a JSON response that holds an array of person entries plus a few counters, and turns each
 * entry into a MePersonItem at construction time. Counts and the image URL are read from the base
 * class on demand. Parceling round-trips through the JSON text.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MePerson extends ObdarexObject implements Parcelable {
    /**
     * Null when mePersonItems is absent. Otherwise it has one slot per JSON entry, with a null
     * slot wherever an entry is not an object.
     */
    private MePersonItem[] mItems;

    public MePerson(JSONObject json) {
        super(json);

        JSONArray mebruwzs = json.optJSONArray("mePersonItems");
        if(mebruwzs != null) {
            mItems = new MePersonItem[mebruwzs.length()];
            for (int i = 0; i < mebruwzs.length(); i++) {
                JSONObject jsonfeedback = mebruwzs.optJSONObject(i);
                if(jsonfeedback != null) {
                    mItems[i] = new MePersonItem(jsonfeedback);
                }
            }
        }
    }

    public MePersonItem[] getItems() {
        return mItems;
    }

    public int getContactRequests() {
        return getInt("contactRequests");
    }

    public int getNewFeedbacks() {
        return getInt("newFeedbacks");
    }

    public String getUserImage() {
        return getString("userImage");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MePerson> CREATOR = new Parcelable.Creator<MePerson>() {

        @Override
        public MePerson createFromParcel(Parcel source) {
            try {
                return new MePerson(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public MePerson[] newArray(int size) {
            return new MePerson[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected MePerson(Parcel in) throws JSONException {
        // Reading the string and parsing it again rebuilds the items array exactly as the JSON
        // constructor does.
        this(new JSONObject(in.readString()));
    }
}

/*
 * Wraps one filter definition from JSON: an optional "icon" object read by key, and a list of
 * detail entries built from the "content" array. Selection state is kept on each detail, and
 * restoreToDefault, getSelectedFilterDetails and the index getters all work over that list.
 * Parceling writes the JSON string and rebuilds through the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter extends ObdarexObject implements Parcelable {

    private JSONObject mIcons;
    private ArrayList<FilterDetails> mDetails;

    public Filter(JSONObject json) {
        super(json);
        mIcons = json.optJSONObject("icon");
        mDetails = new ArrayList<FilterDetails>();

        JSONArray content = json.optJSONArray("content");
        if (content != null) {
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.optJSONObject(i);
                // Inserting at index 0 reverses the JSON order: content [a, b, c] yields details
                // [c, b, a], the order getFilterDetails indexes. Non-object entries are skipped,
                // so the count can be below the array length.
                if (item != null)
                    mDetails.add(0, new FilterDetails(item));
            }
        }

    }

    public void setSelected(boolean selected) {
        setBoolean("selected", selected);
    }

    public boolean hasIcon() {
        return mIcons != null;
    }

    public int getType() {
        return getInt("filterType");
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public String getName() {
        return getString("name");
    }

    public String getDefaultName() {
        return getString("defaultName");
    }

    /**
     * Null when the filter has no icon object; an empty string when that object lacks the key.
     */
    public String getIcon(String key) {
        return mIcons == null ? null : mIcons.optString(key);
    }

    public String getTitle() {
        return getString("title");
    }

    public int getDetailsCount() {
        return mDetails.size();
    }

    public FilterDetails getFilterDetails(int index) {
        return mDetails.get(index);
    }

    public int getQuestionType() {
        return getInt("qType");
    }

    /**
     * Returns the first selected detail in list order, which is the one that came last in JSON;
     * null when none is selected.
     */
    public FilterDetails getSelectedFilterDetails() {
        for (int i = 0; i < mDetails.size(); i++) {
            FilterDetails fd = mDetails.get(i);
            if (fd.isSelected()) {
                return fd;
            }
        }

        return null;
    }

    /**
     * Selects only details whose id is "0" and clears the rest; every detail needs a non-null id.
     */
    public void restoreToDefault() {
        for (int i = 0; i < mDetails.size(); i++) {
            FilterDetails fd = mDetails.get(i);
            if (fd.getFilterId().equals("0"))
                fd.setSelected(true);
            else
                fd.setSelected(false);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel source) {

            Filter item = null;
            try {
                item = new Filter(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    protected Filter(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }


}

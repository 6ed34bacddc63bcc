/*
 * Wraps one inbox conversation entry from JSON, giving the talk date, the friend's current and old
 * ids, names, content, type and sent flag through the inherited getters. markAsOld clears the
 * "isNew" flag that isNew reads. It parcels as its JSON string and is rebuilt through the JSON
 * constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxItem extends ObdarexObject implements Parcelable {

    public InboxItem(JSONObject json) {
        super(json);
    }

    public long getTalkDate() {
        return getLong("talkDate");
    }

    public String getFriendObdarexId() {
        return getString("friendObdarexId");
    }

    public String getFriendOldObdarexId() {
        return getString("oldFriendObdarexId");
    }

    public String getUserLastName() {
        return getString("userLName");
    }

    public String getUserFirstName() {
        return getString("userFName");
    }

    public String getTalkContent() {
        return getString("talkContent");
    }

    /**
     * The sent flag is stored under the key "send".
     */
    public boolean isSent() {
        return getBoolean("send");
    }

    public int getTalkType() {
        return getInt("talkType");
    }

    public boolean isNew() {
        return getBoolean("isNew");
    }

    /**
     * Only writes false to "isNew"; this class has no method that marks an item new again.
     */
    public void markAsOld() {
        setBoolean("isNew", false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<InboxItem> CREATOR = new Parcelable.Creator<InboxItem>() {
        @Override
        public InboxItem createFromParcel(Parcel source) {

            // A string that is not valid JSON makes the creator return null.
            InboxItem item = null;
            try {
                item = new InboxItem(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public InboxItem[] newArray(int size) {
            return new InboxItem[size];
        }
    };

    protected InboxItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

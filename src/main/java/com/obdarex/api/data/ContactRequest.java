/*
 * Represents a contact request backed by JSON, exposing an obdarexId, first and last names, and
 * flags for new, approved and suggestion. The approved and suggestion flags are written into the
 * same JSON by the mark methods, so they travel with the object when it is parceled as a JSON
 * string and reparsed by the creator.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequest extends ObdarexObject implements Parcelable {
    public ContactRequest(JSONObject json) {
        super(json);
    }

    public String getObdarexId(){
        return getString("obdarexId");
    }

    public String getFirstName(){
        return getString("fName");
    }

    public String getLastName(){
        return getString("lName");
    }

    /**
     * Read-only here; nothing in this class changes "isNew".
     */
    public boolean isNew(){
        return getBoolean("isNew");
    }

    /**
     * Only sets the flag to true; no method here clears it.
     */
    public void markAsApproved(){
        setBoolean("approved", true);
    }

    public boolean isApproved(){
        return getBoolean("approved");
    }

    public boolean isSuggestion(){
        return getBoolean("suggestion");
    }

    public void markAsSuggestion(){
        setBoolean("suggestion", true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ContactRequest> CREATOR = new Parcelable.Creator<ContactRequest>() {

        @Override
        public ContactRequest createFromParcel(Parcel source) {
            ContactRequest contactRequest = null;
            try {
                contactRequest = new ContactRequest(source);
            } catch (JSONException e) {
            }
            // Null if the parcel string fails to parse.
            return contactRequest;
        }

        @Override
        public ContactRequest[] newArray(int size) {
            return new ContactRequest[size];
        }
    };

    protected ContactRequest(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

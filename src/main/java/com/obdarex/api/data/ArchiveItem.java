/*
 * Read-only view over a JSON archive entry that carries a user image, a content string and a
 * from/to pair of longs, parcelled as its JSON text. Reads go through ObdarexObject's lenient
 * getters, and the Parcel constructor rebuilds the object from the single string that
 * writeToParcel stores.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveItem extends ObdarexObject implements Parcelable {

    public ArchiveItem(JSONObject json) {
        super(json);
    }
    
    public String getUserImage() {
        return getString("userImage");
    }
    
    /**
     * An absent or non-numeric "dateFrom" reads as 0 through optLong, and getDateTo behaves the
     * same way.
     */
    public long getDateFrom() {
        return getLong("dateFrom");
    }
    
    public long getDateTo() {
        return getLong("dateTo");
    }
    
    public String getContent() {
        return getString("content");
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ArchiveItem> CREATOR = new Parcelable.Creator<ArchiveItem>() {
        
        @Override
        public ArchiveItem[] newArray(int aSize) {
            return new ArchiveItem[aSize];
        }
        
        @Override
        public ArchiveItem createFromParcel(Parcel aInput) {
            // Stays null if the parcel string is not valid JSON.
            ArchiveItem retVal = null;
            try {
                retVal = new ArchiveItem(aInput);
            }catch (JSONException e) {
                
            }
            return retVal;
        }
    };

    protected ArchiveItem(Parcel aInput) throws JSONException {
        this(new JSONObject(aInput.readString()));
    }

}

/*
 * Models a contact on top of a JSON object: most fields are read and written by key through the
 * base class, while the "bubbles" and "networks" arrays are copied into Java arrays at
 * construction and the bubbling date is cached after its first positive read. The setters for
 * bubbles and bubbling date update both the Java copy and the JSON, so parceling, which sends only
 * the JSON string, keeps them. Blocking saves the current friendship status in the JSON so that
 * unblocking can put it back.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.Logger;
import com.obdarex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends ObdarexObject implements Parcelable {

    /**
     * Cache for bubblingDate; 0 means it has not been read yet or was not positive in the JSON.
     */
    private long mBubblingDate;
    private int[] mBubbles;
    private String[] mNetworks;

    public static final String LOCAL_PREFIX = "BR02";

    public static final int STATUS_INITIAL = 0;
    public static final int STATUS_INITIAL_PENDING = 1;
    public static final int STATUS_CONNECT_PENDING = 2;
    public static final int STATUS_APPROVED = 3;
    public static final int STATUS_REMOVED = 4;

    public Contact(JSONObject json) {
        super(json);

        // mBubbles and mNetworks stay null when the matching key is missing or not an array, so
        // their getters can return null.
        JSONArray jsonArray = json.optJSONArray("bubbles");
        if(jsonArray != null) {
            mBubbles = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                mBubbles[i] = jsonArray.optInt(i);
            }
        }

        jsonArray = json.optJSONArray("networks");
        if(jsonArray != null) {
            mNetworks = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                mNetworks[i] = jsonArray.optString(i);
            }
        }
    }

    public boolean isBlocked(){
        return getBoolean("blocked");
    }

    public String[] getNetworks(){
        return mNetworks;
    }

    /**
     * Joins networks with ", "; for example {"a", "b"} gives "a, b", and a null array gives an
     * empty string.
     */
    public String getNetworksString(){
        StringBuilder sb = new StringBuilder();
        if(mNetworks != null){
            for(int i=0; i< mNetworks.length; i++){
                if(sb.length()>0){
                    sb.append(", ");
                }
                sb.append(mNetworks[i]);
            }
        }
        return sb.toString();
    }

    public String getObdarexId(){
        return getString("obdarexId");
    }

    public void setObdarexId(String obdarexId){
        setString("obdarexId", obdarexId);
    }

    public long getBubblingDate(){
        // read lazily from the JSON and cached once a positive value is found
        if(0 == mBubblingDate) {
            try {
                long time = getLong("bubblingDate");
                // Zero or negative stored values are not cached, so the method returns 0 and tries
                // the JSON again on the next call; a failing read is logged and also returns 0.
                if (time > 0) {
                    mBubblingDate = time;
                }
            } catch (Exception e) {
                Logger.l(e);
            }
        }
        return mBubblingDate;
    }

    public String getFirstName(){
        return getString("fName");
    }

    public String getLastName(){
        return getString("lName");
    }

    public String getFacebookId(){
        return getString("facebookId");
    }

    public int getFriendshipStatus(){
        return getInt("friendshipStatus");
    }

    public String getUserImage(){
        return getString("userImage");
    }

    public String getLocalId(){
        String retVal = getString("localId");
        // Maps a null lookup to an empty string so callers need no null check.
        return retVal != null ? retVal : "";
    }

    public int[] getBubbels(){
        return mBubbles;
    }

    public void setFriendshipStatus(int status){
        setInt("friendshipStatus", status);
    }

    /**
     * bubbels must not be null; its values are copied, so later changes to the caller's array do
     * not affect this contact.
     */
    public void setBubbles(int[] bubbels){
        JSONArray bubbles = new JSONArray();
        mBubbles = new int[bubbels.length];
        for (int i=0; i<bubbels.length; i++){
            mBubbles[i] = bubbels[i];
            bubbles.put(bubbels[i]);
        }

        try {
            getJSON().put("bubbles", bubbles);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    public void setLocaleId(String localeId){
        // Writes under the same "localId" key that getLocalId reads, after passing the value
        // through StringUtils.getLocalId.
        setString("localId", StringUtils.getLocalId(localeId));
    }

    public boolean isLocal(){
        String obdarexId = getObdarexId();
        // A contact is local only when its obdarexId starts with LOCAL_PREFIX. An empty or null id
        // is never local.
        return !TextUtils.isEmpty(obdarexId) && obdarexId.startsWith(LOCAL_PREFIX);
    }

    public void setBubblingDate(long date){
        mBubblingDate = date;
        setLong("bubblingDate", mBubblingDate);
    }

    public int getSource(){
        return getInt("contactSource");
    }

    public void block(){
        // keep the current status so that unblock() can restore it
        int friendshipStatus = getFriendshipStatus();
        setInt("preBlockedFriendshipStatus", friendshipStatus );
        setFriendshipStatus(8);
    }

    public void unblock(){
        int preFriendshipStatus = getInt("preBlockedFriendshipStatus");
        // A result of 0, which also occurs when the contact was blocked at status 0, picks the
        // default: 1 for a local contact, 6 otherwise; a contact blocked at status 3 goes back to
        // 3.
        if(preFriendshipStatus == 0){
            if(isLocal()){
                preFriendshipStatus = 1;
            }
            else{
                preFriendshipStatus = 6;
            }
        }

        setFriendshipStatus(preFriendshipStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel source) {
            Contact contact = null;
            try {
                contact = new Contact(source);
            } catch (JSONException e) {
            }
            // Null when the parceled string is not valid JSON.
            return contact;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    protected Contact(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

/*
 * Wraps a JSON response whose profile fields sit in a nested "user" object: the constructor keeps
 * a reference to that object and every profile getter reads from it with org.json's opt methods.
 * The static isAFriend decides friendship from a status code, falling back to the stored current
 * user id. Parceling writes the outer JSON, so the creator reparses it and extracts "user" again.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.Pref;

import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexUser extends ObdarexObject implements Parcelable {

    /**
     * Status 1, 6, 7 or 8 counts as a friend. Any other status falls back to comparing obdarexId
     * with the stored "obdarex_user_id" preference, so obdarexId must not be null.
     */
    public static boolean isAFriend(String obdarexId, int friendshipStatus){
        boolean isAFriend = false;
        // For example, status 7 returns true without the preference lookup, while status 3 is true
        // only when obdarexId matches the stored id.
        switch (friendshipStatus){
            case 1:
            case 6:
            case 7:
            case 8:
                isAFriend = true;
                break;
        }

        // the current user counts as a friend of himself
        if(!isAFriend){
            isAFriend = obdarexId.equals(Pref.getPrefString("obdarex_user_id"));
        }

        return isAFriend;
    }

    private JSONObject mUser;

    public ObdarexUser(JSONObject json) {
        super(json);
        // mUser is null when "user" is missing or not an object, and every getter below would then
        // throw NullPointerException.
        mUser = json.optJSONObject("user");
    }

    public String getFirstName(){
        // Missing keys yield the opt defaults: an empty string for text and 0 for numbers.
        return mUser.optString("fName");
    }

    public String getLastName(){
        return mUser.optString("lName");
    }

    public String getCountry(){
        return mUser.optString("country");
    }

    public int getGender(){
        return mUser.optInt("gender");
    }

    public String getObdarexId() {
        return mUser.optString("obdarexId");
    }

    public String getProfession(){
        return mUser.optString("profession");
    }

    public long getBirthday(){
        return mUser.optLong("birthday");
    }

    public int getRegisterationStatus(){
        return mUser.optInt("registrationStatus");
    }

    public int getRelationship(){
        return mUser.optInt("relationship");
    }

    public int getFriendshipStatus(){
        return mUser.optInt("friendshipStatus");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Creator<ObdarexUser> CREATOR = new Creator<ObdarexUser>() {
        @Override
        public ObdarexUser createFromParcel(Parcel source) {
            ObdarexUser user = null;
            try {
                user = new ObdarexUser(source);
            } catch (JSONException e) {
            }
            // Null on malformed JSON.
            return user;
        }

        @Override
        public ObdarexUser[] newArray(int size) {
            return new ObdarexUser[size];
        }
    };

    protected ObdarexUser(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

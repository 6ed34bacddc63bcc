/*
 * Wraps a game summary: titles, texts, hit, miss and badge counts, flags, and an array of league
 * members. Only the member array is built in the constructor. Each LeagueMember is its own
 * base-class wrapper over one entry and reads its image, hits and id on demand. Parceling writes
 * the JSON text, and the Parcel constructor parses it again, which rebuilds the members.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackSummary extends ObdarexObject implements Parcelable {

    /**
     * Non-static inner class, so each member keeps a reference to its enclosing PackSummary. It is
     * not Parcelable and travels only inside the parent's JSON.
     */
    public class LeagueMember extends ObdarexObject{
        public LeagueMember(JSONObject json) {
            super(json);
        }

        public String getUserImage() {
            return getString("userImage");
        }

        public int getHits() {
            return getInt("hits");
        }

        public String getObdarexId() {
            return getString("obdarexId");
        }

    }

    /**
     * Null when leagueMembers is absent. Otherwise it has exactly one member per array index; for
     * example, a three-entry array gives length 3.
     */
    private LeagueMember[] mLeagueMembers;

    public PackSummary(JSONObject json) {
        super(json);
        JSONArray leagueMembersJson = json.optJSONArray("leagueMembers");
        if(leagueMembersJson != null) {
            // The length is read once and used both for the allocation and as the loop bound.
            final int count = leagueMembersJson.length();
            mLeagueMembers = new LeagueMember[count];
            for (int i = 0; i < count; i++) {
                mLeagueMembers[i] = new LeagueMember(leagueMembersJson.optJSONObject(i));
            }
        }
    }

    public boolean shouldUpdatePack() {
        return getBoolean("updatePack");
    }

    public String getLeagueText() {
        return getString("leagueText");
    }

    public String getLeagueTitle() {
        return getString("leagueTitle");
    }

    public String getGameTitle() {
        return getString("gameTitle");
    }

    public LeagueMember[] getLeagueMembers() {
        return mLeagueMembers;
    }

    public int getHits() {
        return getInt("hits");
    }

    public int getVisibleLocation() {
        return getInt("visibleLocation");
    }

    public int getBadge() {
        return getInt("badge");
    }

    public int getMiss() {
        return getInt("miss");
    }

    public String getGameText() {
        return getString("gameText");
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
    public static final Parcelable.Creator<PackSummary> CREATOR = new Parcelable.Creator<PackSummary>() {

        @Override
        public PackSummary createFromParcel(Parcel source) {
            try {
                return new PackSummary(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public PackSummary[] newArray(int size) {
            return new PackSummary[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected PackSummary(Parcel in) throws JSONException {
        // Same round trip as the other data classes here: the text goes back through the JSON
        // constructor.
        this(new JSONObject(in.readString()));
    }
}

/*
 * JSON view of a user profile. It exposes string, int and boolean fields through the base getters,
 * plus four arrays parsed once in the constructor: feedback stats, bubble feedbacks, bubble ids
 * and interests. setRelationStatus and setFriendshipStatus change only the JSON, which isBlocked
 * and the status getters read live. A Parcel carries only the JSON text, and the Parcel
 * constructor reruns the JSON constructor, so the arrays are rebuilt on the receiving side.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexProfile extends ObdarexObject implements Parcelable {

    /**
     * Codes compared against getGender; an absent "gender" reads as 0, the same as GENDER_MALE.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;

    /**
     * This and the other parsed arrays stay null when their JSON key is absent, so callers of the
     * array getters must handle null.
     */
    private GlobalString[] mBubblesFeedback = null;

    private int[] mBubbles = null;
    
    private String[] mInterests = null;
    
    private ObdarexFeedbackStats[] mFeedbackStats;

	/**
	 * Possible values of "profileViewState", which getProfileViewState returns as a raw int.
	 */
	public static final int VIEW_STATE_REGISTERED_PLAYED = 0;
	public static final int VIEW_STATE_UNFEEDBACKED_UNPLAYED = 1;
	public static final int VIEW_STATE_REGISTERED_UNPLAYED_FEEDBACKED = 2;
	public static final int VIEW_STATE_UNREGISTERED_FEEDBACKED = 3;
	public static final int VIEW_STATE_BLOCKED_BY_USER = 4;
	public static final int VIEW_STATE_BLOCKED_BY_SYSTEM = 5;
	public static final int VIEW_STATE_VOTER = 6;

    public ObdarexProfile(JSONObject json) {
        super(json);

        JSONArray feedbacks = json.optJSONArray("obdarexFeedbacks");
        if (feedbacks != null) {
            // Sized to the whole array, so an entry that is not a JSON object leaves a null slot
            // at its index; getFeedbackStat skips those slots.
            mFeedbackStats = new ObdarexFeedbackStats[feedbacks.length()];
            for (int i = 0; i < feedbacks.length(); i++) {
                JSONObject feedback = feedbacks.optJSONObject(i);
                if (feedback != null) {
                    mFeedbackStats[i] = new ObdarexFeedbackStats(feedback);
                }
            }
        }

        feedbacks = json.optJSONArray("bubbleFeedbacks");
        if (feedbacks != null) {
            // Same shape as above: each object's "value" and "key" go into a GlobalString, and
            // non-object entries leave null slots.
            mBubblesFeedback = new GlobalString[feedbacks.length()];
            for (int i = 0; i < feedbacks.length(); i++) {
                JSONObject feedback = feedbacks.optJSONObject(i);
                if (feedback != null) {
                    int value = feedback.optInt("value");
                    String key = feedback.optString("key");
                    mBubblesFeedback[i] = new GlobalString(value, key);
                }
            }
        }

        JSONArray bubbles = json.optJSONArray("bubbles");
        if (bubbles != null) {
            mBubbles = new int[bubbles.length()];
            for (int i = 0; i < bubbles.length(); i++) {
                // A non-numeric entry becomes 0 through optInt.
                mBubbles[i] = bubbles.optInt(i);
            }
        }

        JSONArray interests = json.optJSONArray("interests");
        if (interests != null) {
            mInterests = new String[interests.length()];
            for (int i = 0; i < interests.length(); i++) {
                // Each element is read with optString, which turns non-string values into text.
                mInterests[i] = interests.optString(i);
            }
        }
    }

    public boolean alreadyInFeed() {
        return getBoolean("alreadyInFeed");
    }

    public String getExploreId() {
        return getString("exploreId");
    }

    public boolean canTalk() {
        return getBoolean("canTalk");
    }

    public boolean isLocal() {
        // True only when obdarexId starts with "BR02". A missing id reads as "" and gives false.
        return getObdarexId().startsWith("BR02");
    }

    public String[] getInterests() {
        // Returns the internal array, not a copy, so changes a caller makes show in this profile.
        return mInterests;
    }

    public GlobalString[] getBubblesFeedbacks() {
        return mBubblesFeedback;
    }

    public ObdarexFeedbackStats[] getFeedbackStats() {
        return mFeedbackStats;
    }

    public int[] getBubbles() {
        return mBubbles;
    }

    public int getProfileViewState() {
        // Compare against the VIEW_STATE_ constants; a missing key reads as 0, which equals
        // VIEW_STATE_REGISTERED_PLAYED.
        return getInt("profileViewState");
    }

    public ObdarexFeedbackStats getFeedbackStat(int aFeedbackType) {
        // Returns the first stat of the given type. Null when none match or when "obdarexFeedbacks"
        // was absent.
        ObdarexFeedbackStats retVal = null;
        if (mFeedbackStats != null) {
            for (ObdarexFeedbackStats fs : mFeedbackStats) {
                if (fs != null && fs.getFeedbackType() == aFeedbackType) {
                    retVal = fs;
                    break;
                }
            }
        }
        return retVal;
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    public String getFirstName() {
        // Read from "fName"; getLastName likewise reads "lName" and getAbout reads "iAm", so the
        // JSON keys differ from the method names.
        return getString("fName");
    }

    public String getLastName() {
        return getString("lName");
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public String getProfession() {
        return getString("profession");
    }

    public int getRelationship() {
        return getInt("relationship");
    }

    public String getSingerBand() {
        return getString("singerBand");
    }

    public String getTVMovie() {
        return getString("tvMovie");
    }

    public String getUserImage() {
        return getString("userImage");
    }

    public int getGender() {
        return getInt("gender");
    }

    public String getHometown() {
        return getString("hometown");
    }

    public String getAbout() {
        return getString("iAm");
    }

    public int getRelationStatus() {
        return getInt("relationStatus");
    }

    public int getFriendshipStatus() {
        return getInt("friendshipStatus");
    }

    public int getRegistrationStatus() {
        return getInt("registrationStatus");
    }

    public boolean isBlocked() {
        int relationStatus = getRelationStatus();
        // relation statuses 7 and 8 mark a blocked relation
        return 7 == relationStatus
                || 8 == relationStatus;
    }

    public void setRelationStatus(int aRelationStatus) {
        // Writes into the JSON, so isBlocked, getRelationStatus and a later parcel all see the new
        // value.
        setInt("relationStatus", aRelationStatus);
    }

    public void setFriendshipStatus(int aFriendshipstatus) {
        setInt("friendshipStatus", aFriendshipstatus);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlag) {
        // The arrays are not written separately; they are rebuilt from "obdarexFeedbacks",
        // "bubbleFeedbacks", "bubbles" and "interests" when the object is unparcelled.
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexProfile> CREATOR = new Parcelable.Creator<ObdarexProfile>() {

        @Override
        public ObdarexProfile[] newArray(int aSize) {
            return new ObdarexProfile[aSize];
        }

        @Override
        public ObdarexProfile createFromParcel(Parcel aInput) {
            // Null when the parcel text is not valid JSON.
            ObdarexProfile retVal = null;
            try {
                retVal = new ObdarexProfile(aInput);

            } catch (JSONException e) {

            }
            return retVal;
        }
    };

    protected ObdarexProfile(Parcel aInput) throws JSONException {
        this(new JSONObject(aInput.readString()));
    }

}

/*
 * Represents one person entry. A PersonFeedback built from the same JSON supplies the name, bubble
 * and summary data, while this class reads the id, date, watched flag and comment itself. The
 * start date is parsed on first use and cached. The image URL falls back to a template stored in
 * preferences when the JSON has none.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.Pref;
import com.obdarex.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MePersonItem extends ObdarexObject implements Parcelable {
    private PersonFeedback mPersonFeedback;
    private long mDateFrom;

    public MePersonItem(JSONObject json) {
        super(json);
        // Built from this item's own JSON object, so both views read the same fields.
        mPersonFeedback = new PersonFeedback(json);
    }

    public boolean hasBubbles() {
       return mPersonFeedback.hasBubbles();
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    public long getDateFrom() {
        // Zero marks the value as not yet parsed, so a parse result of 0 is recomputed on every
        // call.
        if(0 == mDateFrom) {
            mDateFrom = StringUtils.parseDateString(getString("dateFrom"));
        }
        return mDateFrom;
    }

    public String getUserImage() {
        // When userImage is empty and the profile_url preference is set, [BID] becomes
        // getObdarexId() and [WIDTH] becomes 150. For example, a template a/[BID]/[WIDTH] becomes
        // a/<id>/150. When both are empty, the empty value is returned unchanged.
        String url = getString("userImage");
        if(TextUtils.isEmpty(url)) {
            String baseURL = Pref.getPrefString("profile_url");
            if(!TextUtils.isEmpty(baseURL)) {
                url = baseURL.replace("[BID]", getObdarexId()).replace("[WIDTH]", "150");
            }
        }
        return url;
    }

    public boolean isWatched() {
        return getBoolean("watched");
    }

    public PersonFeedback getPersonFeedback() {
        return mPersonFeedback;
    }

    public String getFirstName() {
        return mPersonFeedback.getFirstName();
    }

    public String getLastName() {
        return mPersonFeedback.getLastName();
    }

    public int[] getBubbleFeedbacks() {
        return mPersonFeedback.getBubbleFeedbacks();
    }

    public String getSummary() {
        return mPersonFeedback.getSummary();
    }

    public String getComment() {
        return getString("comment");
    }

    public void setComment(String text) {
        setString("comment", text);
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
    public static final Parcelable.Creator<MePersonItem> CREATOR = new Parcelable.Creator<MePersonItem>() {

        @Override
        public MePersonItem createFromParcel(Parcel source) {
            try {
                return new MePersonItem(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public MePersonItem[] newArray(int size) {
            return new MePersonItem[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected MePersonItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

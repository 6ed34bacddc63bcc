/*
 * Wraps one news-feed entry: ids, content, a viewed flag and a type code, all read from the JSON
 * on demand. The TYPE_ constants are the values to compare getType() against. The entry's date is
 * read once as a long and then cached. markAsRead sets the same viewed key that isViewed reads.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends ObdarexObject implements Parcelable {
    /**
     * Fourteen codes run from 0 to 13 with no gaps, and each must match the newsType integer in
     * the JSON.
     */
    public static final int TYPE_BUBBLE = 0;
    public static final int TYPE_OBDAREX = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_CONTACT_REQUEST = 3;
    public static final int TYPE_CONTACT_APPROVE = 4;
    public static final int TYPE_JOIN_OBDAREX = 5;
    public static final int TYPE_FEEDBACK = 6;
    public static final int TYPE_TOPED_YOU = 7;
    public static final int TYPE_FRIEND_JOIN = 8;
    public static final int TYPE_CONNECT_WITH_FRIENDS = 9;
    public static final int TYPE_SHOW_ITEM = 10;
    public static final int TYPE_SHOW_FEED = 11;
    public static final int TYPE_GOTO_WAKEUP = 12;
    public static final int TYPE_GAME_INVITE = 13;

    /**
     * Cache for dateFrom; 0 means it has not been read yet.
     */
    private long mDate;

    public NewsItem(JSONObject json) {
        super(json);
    }

    public String getNewsId() {
        return getString("newsId");
    }

    public String getExploreId() {
        return getString("exploreId");
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    /**
     * The JSON key here is feedItemId, not the itemId key that PackCard uses.
     */
    public String getItemId() {
      return getString("feedItemId");
    }

    public int getType() {
        return getInt("newsType");
    }

    public boolean isViewed() {
        return getBoolean("viewed");
    }

    public String getContent() {
        return getString("content");
    }

    public long getDate() {
        // Unlike MePersonItem, this class reads dateFrom directly as a number instead of parsing
        // it from text. A stored 0 is read again on every call.
        if(0 == mDate) {
            mDate = getLong("dateFrom");
        }
        return mDate;
    }

    public void markAsRead() {
        setBoolean("viewed", true);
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
    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {

        @Override
        public NewsItem createFromParcel(Parcel source) {
            try {
                return new NewsItem(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected NewsItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

/*
 * Wraps one feed entry received as JSON and exposes its fields as typed getters. The constructor
 * splits out the "userdata", "itemContent" and "itemFeedbacks" objects and builds arrays of
 * league, bubble, comment, bubbler and game wrappers from them up front. Content getters then read
 * itemContent, counters read itemFeedbacks, and top-level fields go through the inherited getters.
 * Setters either change those JSON objects or replace the cached arrays. Parceling writes only the
 * item's JSON string and rebuilds through the same constructor, so the cached arrays are derived
 * again from that JSON on the other side.
 */
package com.obdarex.api.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem extends ObdarexObject implements Parcelable {

    /**
     * Values of the "feedItemType" key as returned by getType; isSystem groups 0, 3, 4, 5 and 8
     * together.
     */
    public static final int TYPE_FRIEND_FEEDBACK = 0;
    public static final int TYPE_EXPLORE_GAME = 1;
    public static final int TYPE_QUESTION_GAME = 2;
    public static final int TYPE_LEAGUE = 3;
    public static final int TYPE_INTUTION = 4;
    public static final int TYPE_ADD_QUESTION = 5;
    public static final int TYPE_IMAGE_CHANGED = 6;
    public static final int TYPE_COMMENT = 7;
    public static final int TYPE_WELCOME = 8;
    public static final int TYPE_IMAGE = 9;
    public static final int TYPE_BADGE = 10;

    /**
     * Cached wrapper arrays stay null when the matching JSON array is absent, so callers must
     * null-check getBubbles, getComments, getBubblers, getGames and getLeagueItems.
     */
    private ObdarexBubble[] mBubbles;
    private CommentItem[] mComments;
    private CommentItem[] mBubblers;
    private GameItem[] mGames;
    private JSONObject mUserData;
    private JSONObject mItemContent;
    private JSONObject mItemFeedbacks;
    private FeedLeagueItem[] mLeagueItems;

    public FeedItem(JSONObject json) {
        super(json);
        mUserData = json.optJSONObject("userdata");
        mItemContent = json.optJSONObject("itemContent");
        mItemFeedbacks = json.optJSONObject("itemFeedbacks");

        // The JSON must carry an "itemContent" object, because it is dereferenced here without a
        // null check; a "league" key is expected to hold an array.
        if (mItemContent.has("league")) {

            JSONArray league = mItemContent.optJSONArray("league");
            mLeagueItems = new FeedLeagueItem[league.length()];

            for (int i = 0; i < league.length(); i++) {
                mLeagueItems[i] = new FeedLeagueItem(league.optJSONObject(i));
            }
        }

        // Each feedback array gets one slot per element, but only object elements are wrapped, so
        // a non-object entry leaves a null slot: [{...}, 5] gives a two-element array whose second
        // entry is null.
        if (mItemFeedbacks != null) {
            JSONArray bubbleFeedbacks = mItemFeedbacks.optJSONArray("bubbles");
            if (bubbleFeedbacks != null) {
                mBubbles = new ObdarexBubble[bubbleFeedbacks.length()];
                for (int i = 0; i < bubbleFeedbacks.length(); i++) {
                    JSONObject feedback = bubbleFeedbacks.optJSONObject(i);
                    if (feedback != null)
                        mBubbles[i] = new ObdarexBubble(feedback);
                }
            }
        }

        if (mItemFeedbacks != null) {
            JSONArray commentsFeedbacks = mItemFeedbacks.optJSONArray("comments");
            if (commentsFeedbacks != null) {
                mComments = new CommentItem[commentsFeedbacks.length()];
                for (int i = 0; i < commentsFeedbacks.length(); i++) {
                    JSONObject comment = commentsFeedbacks.optJSONObject(i);
                    if (comment != null)
                        mComments[i] = new CommentItem(comment);
                }
            }
        }

        if (mItemFeedbacks != null) {
            JSONArray commentsFeedbacks = mItemFeedbacks.optJSONArray("bubblers");
            if (commentsFeedbacks != null) {
                mBubblers = new CommentItem[commentsFeedbacks.length()];
                for (int i = 0; i < commentsFeedbacks.length(); i++) {
                    JSONObject comment = commentsFeedbacks.optJSONObject(i);
                    if (comment != null)
                        mBubblers[i] = new CommentItem(comment);
                }
            }
        }

        if (mItemFeedbacks != null) {
            JSONArray gamesFeedbacks = mItemFeedbacks.optJSONArray("games");
            if (gamesFeedbacks != null) {
                mGames = new GameItem[gamesFeedbacks.length()];
                for (int i = 0; i < gamesFeedbacks.length(); i++) {
                    JSONObject game = gamesFeedbacks.optJSONObject(i);
                    if (game != null)
                        mGames[i] = new GameItem(game);
                }
            }
        }
    }

    /**
     * Reads "max" from itemContent, falling back to 0 when the key is absent.
     */
    public int getMaxBubbles() {
        return mItemContent.optInt("max", 0);
    }

    public void setContextString(String context) {
        setString("contextString", context);
    }

    public String getContextString() {
        return getString("contextString");
    }

    public void setContextUser(String obdarexId) {
        setString("contextUser", obdarexId);
    }

    public String getContextUser() {
        return getString("contextUser");
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    public long getOrderId() {
        return getLong("orderId");
    }

    public void setOrderId(long id) {
        setLong("orderId", id);
    }

    public boolean isOwner() {
        String thisPersonId = getTargetObdarexId();
        // Compares the item's target id with the id stored in preferences under "obdarex_user_id".
        // The target id must be non-null.
        String obdarexId = Pref.getPrefString("obdarex_user_id");
        return thisPersonId.equals(obdarexId);
    }

    /**
     * -1 signals that itemContent has no "qType".
     */
    public int getQuestionType() {
        return mItemContent.optInt("qType", -1);
    }

    public void setPlayed(boolean played) {
        setBoolean("played", played);
    }

    public boolean isPlayed() {
        return getBoolean("played");
    }

    public int getType() {
        return getInt("feedItemType");
    }

    /**
     * True only for friend feedback, league, intuition, add-question and welcome types; every
     * other value, unknown ones included, gives false.
     */
    public boolean isSystem() {
        switch (getType()) {
            case FeedItem.TYPE_FRIEND_FEEDBACK:
            case FeedItem.TYPE_LEAGUE:
            case FeedItem.TYPE_INTUTION:
            case FeedItem.TYPE_ADD_QUESTION:
            case FeedItem.TYPE_WELCOME:
                return true;
        }

        return false;
    }

    public String getItemId() {
        return getString("itemId");
    }

    /**
     * The content getters use the org.json opt defaults, so a missing key reads as 0, false or an
     * empty string rather than failing.
     */
    public int getHits() {
        return mItemContent.optInt("hits");
    }

    public String getImageSubtitle() {
        return mItemContent.optString("imageSubtitle");
    }

    public String getImageDesc() {
        return mItemContent.optString("imageDescription");
    }

    public String getImageIconURL() {
        return mItemContent.optString("imageIconURL");
    }

    public String getImageURL() {
        return mItemContent.optString("imageUrl");
    }

    public int getIntuition() {
        return mItemContent.optInt("intuition");
    }

    public int getTotalAnswers() {
        return mItemContent.optInt("totalAnswers");
    }

    public int getBadgeType() {
        return mItemContent.optInt("badgeType");
    }

    /**
     * Copies the "answerStats" array into a plain array; returns null when the key is absent, and
     * non-object elements come back as null.
     */
    public JSONObject[] getAnswerStats() {
        JSONArray answerStats = mItemContent.optJSONArray("answerStats");
        JSONObject[] retVal = null;
        if (answerStats != null) {
            retVal = new JSONObject[answerStats.length()];
            for (int i = 0; i < answerStats.length(); i++) {
                retVal[i] = answerStats.optJSONObject(i);
            }
        }

        return retVal;
    }

    /**
     * Replaces the stored "answerStats" rather than appending to it, with one object parsed from
     * each answer's toString text. Any failure, such as an answer whose text is not JSON, is
     * swallowed. The array is only put after the loop finishes, so a failure leaves the previous
     * stats untouched.
     */
    public void addAnswerStats(ArrayList<ObdarexAnswer> answers) {

        try {

            JSONArray answerStats = new JSONArray();
            for (int i = 0; i < answers.size(); i++) {
                JSONObject obj = new JSONObject(answers.get(i).toString());
                answerStats.put(obj);
            }

            mItemContent.put("answerStats", answerStats);
        } catch (Exception e) {

        }


    }

    public String getImageTitle() {
        return mItemContent.optString("imageTitle");
    }

    public String getImageTeaser() {
        return mItemContent.optString("imageTeaser");
    }

    public String getActionText() {
        return mItemContent.optString("actionText");
    }

    public void setActionText(String text) {
        // The null check skips the write when there is no content object; a failed put is logged.
        if (mItemContent != null)
            try {
                mItemContent.put("actionText", text);
            } catch (JSONException e) {
                Logger.l(e);
            }
    }

    public boolean isExpired() {
        return mItemContent.optBoolean("expired");
    }

    public String getCategoryName() {
        return mItemContent.optString("categoryName");
    }

    public FeedLeagueItem[] getLeagueItems() {
        return mLeagueItems;
    }

    public String getCategoryImage() {
        return mItemContent.optString("categoryImage");
    }

    public int getColorScheme() {
        return mItemContent.optInt("colorScheme");
    }

    public int getCateogyrId() {
        return mItemContent.optInt("categoryId");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getSubtitle() {
        return getString("subTitle");
    }

    public String getDesc() {
        return getString("description");
    }

    public String getTargetObdarexId() {
        return getString("targetObdarexId");
    }

    public String getFromObdarexId() {
        return getString("fromObdarexId");
    }

    public long getDate() {
        return getLong("date");
    }

    public String getDateString(Context context) {
        return StringUtils.getMessageDateString(context, getDate());
    }

    /**
     * Each total falls back to 0 when the item came without feedbacks.
     */
    public int getCommentsTotal() {
        return mItemFeedbacks == null ? 0 : mItemFeedbacks.optInt("commentsTotal");
    }

    public int getGamesTotal() {
        return mItemFeedbacks == null ? 0 : mItemFeedbacks.optInt("gamesTotal");
    }

    public int getBubblesTotal() {
        return mItemFeedbacks == null ? 0 : mItemFeedbacks.optInt("bubblesTotal");
    }

    public CommentItem[] getBubblers() {
        return mBubblers;
    }

    public ObdarexBubble[] getBubbles() {
        return mBubbles;
    }

    public CommentItem[] getComments() {
        return mComments;
    }

    public GameItem[] getGames() {
        return mGames;
    }

    /**
     * Creates the feedbacks object on demand so the count can be stored and read back by
     * getCommentsTotal; a newly created object is held only in this field. A failed put is
     * ignored.
     */
    public void setCommentCount(int count) {
        try {
            if (mItemFeedbacks == null)
                mItemFeedbacks = new JSONObject();
            mItemFeedbacks.put("commentsTotal", count);
        } catch (JSONException e) {
        }
    }

    /**
     * Replaces the cached comment array only. The JSON and the comments total stay as they were,
     * so call setCommentCount separately; the new array is not written by writeToParcel.
     */
    public void updateComments(ArrayList<CommentItem> items) {
        mComments = new CommentItem[items.size()];
        items.toArray(mComments);
    }

    public void setBubbleCount(int count) {
        try {
            if (mItemFeedbacks == null)
                mItemFeedbacks = new JSONObject();
            mItemFeedbacks.put("bubblesTotal", count);
        } catch (JSONException e) {
        }
    }

    /**
     * Rebuilds each bubble from a key/value JSON pair, parsing the total text as an integer, so a
     * total of "12" becomes value 12. When parsing fails, for example on "abc", the error is
     * logged and that slot stays null while the other slots are still filled.
     */
    public void updateBubbles(ArrayList<BubbleItem> items) {
        mBubbles = new ObdarexBubble[items.size()];

        for (int i = 0; i < items.size(); i++) {
            BubbleItem item = items.get(i);

            try {
                JSONObject json = new JSONObject();
                json.put("key", item.getBubble());
                json.put("value", Integer.parseInt(item.getTotal()));
                mBubbles[i] = new ObdarexBubble(json);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
    }


    /**
     * Updates both the cached field and the "userdata" entry, which is the key the constructor
     * reads it from.
     */
    public void setUserData(JSONObject ud) {
        mUserData = ud;
        setObject("userdata", ud);
    }

    /**
     * Does nothing when itemContent is null, and ignores a failed put.
     */
    public void setExpired(boolean value) {
        if(mItemContent != null) {
            try {
                mItemContent.put("expired", value);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as no tip.
     */
    public boolean hasTip() {
        return !TextUtils.isEmpty(getString("tip"));
    }

    /**
     * The position is stored beside the text under "tipPos" and read back by getTipPos.
     */
    public void setTip(String text, int tipPos) {
        setString("tip", text);
        setInt("tipPos", tipPos);
    }

    public String getTip() {
        return getString("tip");
    }

    public int getTipPos() {
        return getInt("tipPos");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON string is written; the Parcel constructor parses it back on the reading
        // side.
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {

            FeedItem item = null;
            try {
                item = new FeedItem(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /**
     * Delegates to the JSON constructor, so all cached arrays are rebuilt from the parceled text.
     */
    protected FeedItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

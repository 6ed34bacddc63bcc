/*
 * Turns the current user's profile JSON into ready-to-use structures: archive items grouped by
 * year with the newest year first, per-category feedback stats with a key-to-title map, and an
 * array of bubble feedbacks. The constructor passes the JSON to the base class and then runs the
 * builders in a fixed order, so every derived field is set before the object is used. Flags and
 * counts are read from the base class on each call. Parceling writes only the JSON text, and the
 * Parcel constructor feeds it back through the same constructor, which rebuilds every derived
 * field.
 */
package com.obdarex.api.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.Logger;
import com.obdarex.Pref;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class Me extends ObdarexObject implements Parcelable {
    /**
     * Year groups sorted by descending year. Never null after construction; empty when
     * obdarexArchiveItems is missing.
     */
    private ArrayList<ArchiveItemGroup> mObdarexArchiveItems;
    /**
     * Stays null when bubbleFeedbacks is absent. Otherwise it has one slot per JSON entry, and a
     * slot stays null when its entry is not an object or its parse throws.
     */
    private BubbleFeedback[] mBubbleFeedbacks;

    public Me(JSONObject json) {
        super(json);
        buildObdarexArchiveItems(json);
        buildCategoryFeedbacks(json);

        JSONArray feedbacks = json.optJSONArray("bubbleFeedbacks");
        if(feedbacks != null) {
            mBubbleFeedbacks = new BubbleFeedback[feedbacks.length()];
            for (int i = 0; i < feedbacks.length(); i++) {
                JSONObject item = feedbacks.optJSONObject(i);
                if(item != null) {
                    try {
                        mBubbleFeedbacks[i] = new BubbleFeedback(item);
                    } catch(Exception ex) {
                        Logger.l(ex);
                    }
                }
            }
        }
    }

    public boolean hasContactRequests() {
        return getBoolean("contactRequests");
    }

    public boolean hasMessages() {
        return getBoolean("messages");
    }

    public class ArchiveItemGroup {
        public int mYear;
        public ArrayList<ArchiveItem> mItems;
    }

    public ArrayList<ArchiveItemGroup> getObdarexArchiveItems() {
        return mObdarexArchiveItems;
    }

    /**
     * Read from the stored preference, not from this object's JSON, so it reflects whichever user
     * id was saved there.
     */
    public String getObdarexId() {
        return Pref.getPrefString("obdarex_user_id");
    }

    public BubbleFeedback[] getBubbleFeedbacks() {
        return mBubbleFeedbacks;
    }

    public int getContactRequests() {
        return getInt("contactRequests");
    }

    public int getNewFeedbacks() {
        return getInt("newFeedbacks");
    }

    public String getUserImage() {
        return getString("userImage");
    }

    /**
     * Filled by buildCategoryFeedbacks. It is empty rather than null when categoryFeedbacks is
     * missing, and non-object entries are skipped.
     */
    private ArrayList<ObdarexCategoryStats> mCategories;

    public ArrayList<ObdarexCategoryStats> getCategories() {
        return mCategories;
    }

    /**
     * Buckets each archive entry by the calendar year of its start time, using the device's
     * default time zone, then sorts the buckets. Entries keep their JSON order inside a bucket,
     * and non-object entries are skipped.
     */
    @SuppressLint("UseSparseArrays")
    private void buildObdarexArchiveItems(JSONObject json) {
        HashMap<Integer,ArchiveItemGroup> yearToArchive = new HashMap<Integer,ArchiveItemGroup>();
        JSONArray archives = json.optJSONArray("obdarexArchiveItems");
        if(archives != null) {
            // One Calendar is reused for every entry because setTimeInMillis fully resets its time
            // on each pass.
            Calendar c = Calendar.getInstance();
            for (int i = 0; i < archives.length(); i++) {
                JSONObject item = archives.optJSONObject(i);
                if(item != null) {
                    ArchiveItem ai = new ArchiveItem(item);

                    c.setTimeInMillis(ai.getDateFrom());
                    int year = c.get(Calendar.YEAR);

                    ArchiveItemGroup group = yearToArchive.get(year);
                    if(group == null) {
                        group = new ArchiveItemGroup();
                        group.mYear = year;
                        group.mItems = new ArrayList<ArchiveItem>();
                        yearToArchive.put(year, group);
                    }

                    group.mItems.add(ai);
                }
            }
        }

        // HashMap iteration order is unspecified, so only the sort below gives this list a defined
        // order.
        mObdarexArchiveItems = new ArrayList<ArchiveItemGroup>();
        Set<Integer> keys = yearToArchive.keySet();
        Iterator<Integer> iter = keys.iterator();
        while (iter.hasNext()) {
            mObdarexArchiveItems.add(yearToArchive.get(iter.next()));
        }
        // Returning -1 when the first year is larger puts larger years first. A tie cannot occur,
        // because each year has exactly one bucket.
        Collections.sort(mObdarexArchiveItems, new Comparator<ArchiveItemGroup>() {
            @Override
            public int compare(ArchiveItemGroup one,
                    ArchiveItemGroup another) {
                if(one.mYear > another.mYear)
                    return -1;
                else if(one.mYear < another.mYear)
                    return 1;
                else return 0;
            }
        });
    }

    /**
     * Maps each key to its title, merged across all objects in the feedbackTitle array. A later
     * object overwrites an earlier one that has the same key.
     */
    private HashMap<String, String> mFeedbackTitles;
    public HashMap<String, String> getTitles() {
        return mFeedbackTitles;
    }

    private void buildFeedbackTitlts(JSONObject json) {
        mFeedbackTitles = new HashMap<String, String>();
        JSONArray items = json.optJSONArray("feedbackTitle");
        if(items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if(item != null) {
                    Iterator<String> iter = item.keys();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        String value = item.optString(key);
                        if(value != null) {
                            mFeedbackTitles.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the title map before the category list, so both come from the same JSON.
     */
    @SuppressLint("UseSparseArrays")
    private void buildCategoryFeedbacks(JSONObject json) {
        buildFeedbackTitlts(json);
        mCategories = new ArrayList<ObdarexCategoryStats>();

        JSONArray items = json.optJSONArray("categoryFeedbacks");
        if(items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if(item != null) {
                    ObdarexCategoryStats bc = new ObdarexCategoryStats(item);
                    mCategories.add(bc);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw JSON travels; the receiving side rebuilds the derived lists and arrays.
        dest.writeString(getJSON().toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Me> CREATOR = new Parcelable.Creator<Me>() {

        @Override
        public Me createFromParcel(Parcel source) {
            try {
                return new Me(source);
            } catch (JSONException e) {
                // Text that cannot be parsed yields a null element instead of throwing.
                return null;
            }
        }

        @Override
        public Me[] newArray(int size) {
            return new Me[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected Me(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

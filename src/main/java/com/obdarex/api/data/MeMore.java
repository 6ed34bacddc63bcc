/*
 * Parses a JSON categories array into a list of categories, each with an icon string and a list of
 * answers carrying a title, a text and an integer type. Everything is built once in the
 * constructor into public inner-class fields. Missing strings come through as empty strings and a
 * missing qType as 0, following org.json's opt defaults. Like the other data classes here, it
 * parcels as its JSON text and rebuilds itself from that text.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeMore extends ObdarexObject implements Parcelable {
    /**
     * Never null, and empty when categories is absent. Non-object entries are skipped, so its size
     * can be smaller than the JSON array.
     */
    private ArrayList<MeMoreCategory> mCategories;

    public MeMore(JSONObject json) {
        super(json);
        mCategories = new ArrayList<MeMoreCategory>();
        JSONArray items = json.optJSONArray("categories");
        if(items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if(item != null) {
                    MeMoreCategory category = new MeMoreCategory();
                    // Created before any parsing, so a category without an answers array still has
                    // an empty, non-null list.
                    category.mAnswers = new ArrayList<MeMoreAnswer>();
                    category.mIcon = item.optString("icon");

                    JSONArray answers = item.optJSONArray("answers");
                    if(answers != null) {
                        for (int iAnswer = 0; iAnswer < answers.length(); iAnswer++) {
                            JSONObject answer = answers.optJSONObject(iAnswer);
                            if(answer != null) {
                                MeMoreAnswer answerObject = new MeMoreAnswer();
                                answerObject.mTitle = answer.optString("title");
                                answerObject.mText = answer.optString("text");
                                answerObject.mType = answer.optInt("qType");
                                category.mAnswers.add(answerObject);
                            }
                        }
                    }

                    mCategories.add(category);
                }
            }
        }
    }

    /**
     * Non-static inner class, so each answer holds a reference to the MeMore that built it.
     */
    public class MeMoreAnswer {
        public String mTitle;
        public String mText;
        public int mType;
    }

    public class MeMoreCategory {
        public String mIcon;
        public ArrayList<MeMoreAnswer> mAnswers;
    }

    public ArrayList<MeMoreCategory> getCategories() {
        return mCategories;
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
    public static final Parcelable.Creator<MeMore> CREATOR = new Parcelable.Creator<MeMore>() {

        @Override
        public MeMore createFromParcel(Parcel source) {
            try {
                // Runs the JSON constructor again on the parcelled text; a JSONException becomes a
                // null result.
                return new MeMore(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public MeMore[] newArray(int size) {
            return new MeMore[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected MeMore(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

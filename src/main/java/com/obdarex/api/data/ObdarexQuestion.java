/*
 * JSON view of a quiz question: the text, a type code, an item id and a list of answers copied
 * into mAnswers at construction. The correct answer is the entry at getAnswerIndex, which is
 * always 0, and getShuffledAnswers builds a list of at most four choices with that answer at a
 * random position. The user's choice is stored back into the JSON under "useranswerIndex", so it
 * survives parcelling, which writes only the JSON text.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObdarexQuestion extends ObdarexObject implements Parcelable {

    /**
     * Codes 0 to 5 line up with the feedback types used by ObdarexFeedbackStats; the values jump
     * from 13 to 20.
     */
    public static final int TYPE_PROFESSION = 0;
    public static final int TYPE_COUNTRY = 1;
    public static final int TYPE_RELATIONSHIP = 2;
    public static final int TYPE_MUSIC = 3;
    public static final int TYPE_MOVIE = 4;
    public static final int TYPE_AGE = 5;
    public static final int TYPE_IMAGE = 6;
    public static final int TYPE_NAME = 7;
    public static final int TYPE_MAIL = 8;
    public static final int TYPE_ABOUT = 9;
    public static final int TYPE_INTERESTS = 10;
    public static final int TYPE_BUBBLES = 11;
    public static final int TYPE_GENDER = 12;
    public static final int TYPE_UNKNOWN = 13;
    public static final int TYPE_DESERTED_ISLAND = 20;
    public static final int TYPE_DREAM_JOB = 21;
    public static final int TYPE_FAV_FOOD = 22;
    public static final int TYPE_FAV_PET = 23;
    public static final int TYPE_FASHION = 24;
    public static final int TYPE_ROLE_MODEL = 25;
    public static final int TYPE_DREAM_DATE = 26;

    /**
     * Null when "answers" is absent; getCorrectAnswer and getShuffledAnswers need at least one
     * entry here.
     */
    private String[] mAnswers;

    public ObdarexQuestion(JSONObject json) {
        super(json);

        JSONArray answers = json.optJSONArray("answers");
        if (answers != null) {
            mAnswers = new String[answers.length()];
            for (int i = 0; i < answers.length(); i++) {
                mAnswers[i] = answers.optString(i);
            }
        }
    }

    public String getQuestion() {
        return getString("question");
    }

    public String getItemId() {
        return getString("itemId");
    }

    public int getType() {
        return getInt("qType");
    }

    public int getAnswerIndex() {
        // Always 0, so the correct answer is taken to be the first element of "answers".
        return 0;
    }

    public String[] getAnswers() {
        return mAnswers;
    }

    public String getCorrectAnswer() {
        return mAnswers[getAnswerIndex()];
    }

    public ArrayList<String> getShuffledAnswers() {
        int correctAnswerIndex = getAnswerIndex();
        ArrayList<String> retVal = new ArrayList<String>();
        for (int i = 0; i < mAnswers.length; i++) {
            if (i != correctAnswerIndex) {
                retVal.add(mAnswers[i]);
            }
        }

        // Shuffling before trimming picks three distractors at random. Example: five answers leave
        // four distractors, one is dropped, and the correct answer is inserted at an index from 0
        // to 3 of a four-item list.
        Collections.shuffle(retVal);

        while (retVal.size() > 3) {
            retVal.remove(0);
        }

        // The index lies in 0 to size, or is 0 when there are no distractors.
        int correctRandIndex = (int)(Math.random() * (retVal.size() + 1));
        retVal.add(correctRandIndex, getCorrectAnswer());

        return retVal;
    }
    
    /**
     * Returns the index of the first exact, case-sensitive match, or -1 when nothing matches or
     * aAnswer is null.
     */
    public int getAnswerIndex(String aAnswer) {
        int retVal = -1;
        for(int i = 0; i < mAnswers.length; i++) {
            if(mAnswers[i].equals(aAnswer)) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    public void setUserAnswerIndex(int aIndex) {
        // Writes to the JSON under the key "useranswerIndex"; getUserAnswerIndex reads it back and
        // gives 0 when it was never set.
        setInt("useranswerIndex", aIndex);
    }

    public int getUserAnswerIndex() {
        return getInt("useranswerIndex");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aParcelableFlags) {
        aDest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<ObdarexQuestion> CREATOR = new Parcelable.Creator<ObdarexQuestion>() {

        @Override
        public ObdarexQuestion[] newArray(int aSize) {
            return new ObdarexQuestion[aSize];
        }

        @Override
        public ObdarexQuestion createFromParcel(Parcel aInput) {
            // Null when the parcel text is not valid JSON.
            ObdarexQuestion retVal = null;
            try {
                retVal = new ObdarexQuestion(aInput);
            } catch (JSONException e) {

            }
            return retVal;
        }
    };

    protected ObdarexQuestion(Parcel aInput) throws JSONException {
        this(new JSONObject(aInput.readString()));
    }

}

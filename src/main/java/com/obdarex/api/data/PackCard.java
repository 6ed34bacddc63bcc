/*
 * Holds one playable card: its questions, the offered answers, the answers already played, and
 * card data such as owner, names, friendship and registration status, and the id of the next item.
 * Questions and both answer lists are parsed once in the constructor, while scalar fields go
 * through the base class's getters and setters. Lookups by question type feed the age, country and
 * relationship getters, and getCorrectAnswersCount compares each question's correct and user
 * answer indexes. Parceling carries only the JSON text.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdarex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackCard extends ObdarexObject implements Parcelable {
    /**
     * Null when neither question key is present; getQuestionsCount turns that case into 0.
     */
    private ObdarexQuestion[] mQuestions;
    private ArrayList<ObdarexAnswer> mAnswers;
    private ArrayList<ObdarexAnswer> mPlayedAnswers;

    public PackCard(JSONObject json) {
        super(json);
        JSONArray questions = json.optJSONArray("obdarexQuestions");
        // Accepts either a obdarexQuestions array or a single obdarexQuestion object. The array wins
        // when both are present, and the field stays null when neither is.
        if(questions == null) {
            JSONObject question = json.optJSONObject("obdarexQuestion");
            if(question != null) {
                mQuestions = new ObdarexQuestion[1];
                mQuestions[0] = new ObdarexQuestion(question);
            }
        } else {
            // Matches the JSON array length, with one question per index in order.
            mQuestions = new ObdarexQuestion[questions.length()];
            for (int i = 0; i < mQuestions.length; i++) {
                mQuestions[i] = new ObdarexQuestion(questions.optJSONObject(i));
            }
        }

        // obdarexAnswer holds the offered answers and answers holds the played ones. Each list is
        // null when its key is absent, and non-object entries are skipped.
        JSONArray answers = json.optJSONArray("obdarexAnswer");
        if(answers != null) {
            mAnswers = new ArrayList<ObdarexAnswer>();
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.optJSONObject(i);
                if(a != null){
                    ObdarexAnswer ba = new ObdarexAnswer(a);
                    mAnswers.add(ba);
                }
            }
        }

        JSONArray playedAnswers = json.optJSONArray("answers");
        if(playedAnswers != null) {
            mPlayedAnswers = new ArrayList<ObdarexAnswer>();
            for (int i = 0; i < playedAnswers.length(); i++) {
                JSONObject a = playedAnswers.optJSONObject(i);
                if(a != null){
                    ObdarexAnswer ba = new ObdarexAnswer(a);
                    mPlayedAnswers.add(ba);
                }
            }
        }
    }

    public String getItemOwner() {
        return getString("item_owner");
    }

    public String getPlayedTitle() {
        return getString("title");
    }

    public ArrayList<ObdarexAnswer> getPlayedAnswers() {
        return mPlayedAnswers;
    }

    public ArrayList<ObdarexAnswer> getAnswers() {
        return mAnswers;
    }

    public boolean isExpired() {
        return getBoolean("expired");
    }

    public String getItemId() {
        return getString("itemId");
    }

    public boolean isPlayed() {
        return getBoolean("played");
    }

    public String getObdarexId() {
        return getString("obdarexId");
    }

    public int getFriendshipStatus() {
        return getInt("friendshipStatus");
    }

    public int getRegistrationStatus() {
        return getInt("registrationStatus");
    }

    public String getFirstName() {
        return getString("userFName");
    }

    public String getLastName() {
        return getString("userLName");
    }

    /**
     * True only when nextItemId is non-empty; TextUtils.isEmpty treats null and "" alike.
     */
    public boolean hasNext() {
        return !TextUtils.isEmpty(getNextItemId());
    }

    public String getNextItemId() {
        return getString("nextItemId");
    }

    public String getImageURL() {
        String retVal = getString("userImage");
        StringUtils.isEmpty(retVal);
        return retVal;
    }

    /**
     * Every loop below uses this count as its bound, so a null question array gives zero
     * iterations instead of a NullPointerException.
     */
    public int getQuestionsCount() {
        return null == mQuestions ?  0 : mQuestions.length;
    }

    public ObdarexQuestion[] getQuestions() {
        return mQuestions;
    }

    /**
     * Counts the questions whose user index equals their correct index. For example, with three
     * questions that match on the first and third, the result is 2.
     */
    public int getCorrectAnswersCount() {
        int retVal = 0;
        for (int i = 0; i < getQuestionsCount(); i++) {
            int correctAnswer = mQuestions[i].getAnswerIndex();
            int userAnswer = mQuestions[i].getUserAnswerIndex();
            if(correctAnswer == userAnswer) {
                retVal++;
            }
        }
        return retVal;
    }

    /**
     * A linear scan that returns the first question of the given type. It returns null when
     * nothing matches or there are no questions.
     */
    public ObdarexQuestion getQuestionByType(int type) {
        for (int i = 0; i < getQuestionsCount(); i++) {
            if(mQuestions[i].getType() == type) {
                return mQuestions[i];
            }
        }
        return null;
    }

    /**
     * Falls back to an empty string rather than null when no question of that type exists.
     */
    public String getCorrectAnswerByType(int type) {
        final ObdarexQuestion ageQuestion = getQuestionByType(type);
        return ageQuestion != null ? ageQuestion.getCorrectAnswer() : "";
    }

    /**
     * Uses question type 5. getCountry and getRelationship use types 1 and 2 in the same way.
     */
    public String getAge() {
        return getCorrectAnswerByType(5);
    }

    public String getCountry() {
        return getCorrectAnswerByType(1);
    }

    public String getRelationship() {
        return getCorrectAnswerByType(2);
    }

    /**
     * Writes through the base class's setter under the same key that isPlayed reads.
     */
    public void setPlayed(boolean played) {
        setBoolean("played", played);
    }

    public void setFriendshipStatus(int action) {
        setInt("friendshipStatus", action);
    }

    public int getGender() {
        return getInt("gender");
    }

    public void setObdarexId(final String targetObdarexId) {
        setString("obdarexId", targetObdarexId);
    }

    public void setItemId(final String itemId) {
        setString("itemId", itemId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is parcelled; questions and answers are parsed again on the other
        // side.
        dest.writeString(getJSON().toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PackCard> CREATOR = new Parcelable.Creator<PackCard>() {

        @Override
        public PackCard createFromParcel(Parcel source) {
            try {
                return new PackCard(source);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public PackCard[] newArray(int size) {
            return new PackCard[size];
        }
    };

    @SuppressWarnings("deprecation")
    protected PackCard(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

/*
 * Models one question being authored: the constructor reads input types and validation lists from
 * the nested "questionStructure" object and wrong answers into a fixed three-slot array, while
 * title, answer and hints stay in the wrapped JSON. Editing goes through setAnswer and
 * setWrongAnswer, which both raise a dirty flag that callers reset with clearDirty; isValid checks
 * that the answer and all three wrong answers are filled. The dirty flag is not in the JSON, so an
 * object read back from a Parcel starts clean.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionData extends ObdarexObject implements Parcelable{

	public static final int INPUT_TYPE_COUNTRY_STATE = 0;
	public static final int INPUT_TYPE_DATE_PICKER = 1;
	public static final int INPUT_TYPE_PICKER = 2;
	public static final int INPUT_TYPE_AUTO_COMPLETE = 3;
	public static final int INPUT_TYPE_AUTO_COMPLETE_PICKER = 4;

	public static final int VALIDATION_KEY_LIST = 0;
	public static final int VALIDATION_KEY_MIN_LEN = 1;
	public static final int VALIDATION_KEY_MAX_LEN = 2;
	public static final int VALIDATION_KEY_MIN_VALUE = 3;
	public static final int VALIDATION_KEY_MAX_VALUE = 4;
	public static final int VALIDATION_KEY_CHARS = 5;

	
	private boolean mDirty;
	
	private int mAnswerInputType;
	private ArrayList<AnswerValidation> mAnswerValidations;
	
	private int mWrongAnswerInputType;
	private ArrayList<AnswerValidation> mWrongAnswerValidations;
	
	/**
	 * Always three slots; slots with no matching JSON entry stay null, and setWrongAnswer edits
	 * this array only, not the JSON.
	 */
	private String[] mWrongAnswers;
	public QuestionData(QuestionData other) throws JSONException{
		this(new JSONObject(other.toString()));
		
		
		
		// Wrong answers changed through setWrongAnswer live only in this array, so they are copied
		// over after the object is rebuilt from the other's string form.
		for (int i = 0; i < other.mWrongAnswers.length; i++){
			mWrongAnswers[i] = other.mWrongAnswers[i];
		}
	}
	public QuestionData(JSONObject json) {
		super(json);
		JSONObject qs = json.optJSONObject("questionStructure");
		
		mAnswerInputType = qs.optInt("answerInputType");
		// Must follow the line above: with no "wrongAnswerInputType", e.g. an answerInputType of
		// 2, wrong answers also use type 2.
		mWrongAnswerInputType = qs.optInt("wrongAnswerInputType", mAnswerInputType);
		
		mAnswerValidations = new ArrayList<AnswerValidation>();
		JSONArray ja = qs.optJSONArray("answerValidations");
		if (null != ja){
			for (int i = 0; i < ja.length(); i++){
				JSONObject obj = ja.optJSONObject(i);
				
				mAnswerValidations.add(new AnswerValidation(obj));
			}
		}
		
		
		mWrongAnswerValidations = new ArrayList<AnswerValidation>();
		ja = qs.optJSONArray("wrongAnswerValidation");
		if (null != ja){
			for (int i = 0; i < ja.length(); i++){
				JSONObject obj = ja.optJSONObject(i);
				
				mWrongAnswerValidations.add(new AnswerValidation(obj));
			}
		}
		
		mWrongAnswers = new String[3];
		ja = json.optJSONArray("wrongAnswers");
		if (null != ja){
			for (int i = 0; i < ja.length(); i++){
				mWrongAnswers[i] = ja.optString(i);
			}
		}
	}
	
	public boolean isChallenge() {
		return getBoolean("isChallenge");
	}
	public String getItemId(){
		return getString("itemId");
	}
	/**
	 * Compares the two objects' toString output, so equality follows whatever that string
	 * includes.
	 */
	public boolean isEqual(QuestionData other){
		
		boolean ret = toString().equals(other.toString());
		
		return ret;
	}
	
	
	public String getTitle(){
		return getString("title");
	}
	public String getAnswer(){
		return getString("answer");
	}
	public String getHint(){
		return getString("hint");
	}
	public String getWrongHint(){
		return getString("wrongHint");
	}
	
	
	public int getAnswerInputType(){
		return mAnswerInputType;
	}
	public ArrayList<AnswerValidation> getAnswerValidations(){
		return mAnswerValidations;
	}
	/**
	 * Linear scan returning the first validation whose key string parses to the given number, or
	 * null if none does; e.g. VALIDATION_KEY_MAX_LEN (2) matches a key of "2".
	 */
	public AnswerValidation getAnswerValidator(int key){
		AnswerValidation ret = null;
		for (AnswerValidation validation : mAnswerValidations){
			if (key == Integer.parseInt(validation.getKey())){
				ret = validation;
				break;
			}
		}
		return ret;
	}
	
	
	public int getWrongAnswerInputType(){
		return mWrongAnswerInputType;
	}
	public ArrayList<AnswerValidation> getWrongAnswerValidations(){
		return mWrongAnswerValidations;
	}
	public AnswerValidation getWrongAnswerValidator(int key){
		AnswerValidation ret = null;	
		
		for (AnswerValidation validation : mWrongAnswerValidations){			
			if (key == Integer.parseInt(validation.getKey())){
				ret = validation;
				break;
			}
		}
		return ret;
	}

	
	public String[] getWrongAnswers(){
		return mWrongAnswers;
	}

	
	public void setAnswer(String answer){
		mDirty = true;
		setString("answer", answer);
	}
	
	/**
	 * key indexes the three-slot array, so it must be 0 to 2; a null Integer throws when unboxed.
	 */
	public void setWrongAnswer(Integer key, String answer){
		mDirty = true;
		mWrongAnswers[key] = answer;
	}
	
	/**
	 * True only when the answer and every wrong-answer slot are non-empty by StringUtils.isEmpty;
	 * e.g. answer "A" with wrong answers {"B", null, "C"} stops at slot 1 and returns false.
	 */
	public boolean isValid(){
		boolean retVal = false;
		
		if (!StringUtils.isEmpty(getAnswer())){
			
			retVal = true;
			for (int i = 0; i < mWrongAnswers.length; i++){
				if (StringUtils.isEmpty(mWrongAnswers[i])){
					retVal = false;
					break;
				}
			}			
		}
		return retVal;
	}
	
	public boolean isDirty(){		
		return mDirty;
	}
	public void clearDirty(){
		mDirty = false;
	}
	public void markDirty(){
		mDirty = true;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<QuestionData> CREATOR
	            = new Parcelable.Creator<QuestionData>() {
	        public QuestionData createFromParcel(Parcel in) {
	        	QuestionData obj = null;
				try {
					obj = new QuestionData(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public QuestionData[] newArray(int size) {
	            return new QuestionData[size];
	        }
	    };
	    
	    protected QuestionData(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}

}

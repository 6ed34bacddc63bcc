/*
 * Wraps a question category: the constructor turns the "questions" array into Question objects in
 * order, and the other getters read keys of the wrapped JSON. The two colour tables hold six
 * opaque ARGB constants each, while the colour getters return the raw "colorScheme" number.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsCategory extends ObdarexObject implements Parcelable{

	public static final int BG_COLORS[] = { 
		0xFF062965, 
		0xFF77ADFC,
		0xFF38D79E,
		0xFFFB6256, 
		0xFF014896,
		0xFF007B4F
	};
	

	private static final int[] TEXT_COLORS = {
		0xFF1C7AE3,
		0xFF014896,
		0xFF007B4F,
		0xFFA03129,
		0xFFC05B00,
		0xFF848484
	};
	

	private ArrayList<Question> mQuestions;
	
	public QuestionsCategory(JSONObject json) {
		super(json);
		

		// Always non-null, so getQuestions gives an empty list when the JSON has no "questions"
		// array.
		mQuestions = new ArrayList<Question>();
		JSONArray jsonArr = json.optJSONArray("questions");
		if (null != jsonArr) {
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);
				mQuestions.add(new Question(obj));
			}
		}
	}
	public int getCategoryID() {
		// Tries "category" with -1 as the fallback and only then reads "categoryId"; e.g.
		// {"categoryId": 7} gives 7, and a stored "category" of -1 also falls through.
		int val = getInt("category",-1);
		if (-1 == val)
			val = getInt("categoryId");
		return val;
	}
	public String getCategoryImage() {
		return getString("categoryImage");
	}
	public String getCategoryName() {
		return getString("categoryName");
	}
	public int getOrder() {
		return getInt("order");
	}
	
	public ArrayList<Question> getQuestions() {
		return mQuestions;
	}
	
	public int getColor() {
		int col = getInt("colorScheme");
		return col;
	}	
	public int getColorScheme(){
		return getInt("colorScheme");
	}
	

	/**
	 * Returns the scheme number itself, not an entry of TEXT_COLORS.
	 */
	public int getTextColor() {
		int col = getInt("colorScheme");
		return col;
	}	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<QuestionsCategory> CREATOR
	            = new Parcelable.Creator<QuestionsCategory>() {
	        // Null when the parcelled string is not valid JSON.
	        public QuestionsCategory createFromParcel(Parcel in) {
	        	QuestionsCategory obj = null;
				try {
					obj = new QuestionsCategory(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public QuestionsCategory[] newArray(int size) {
	            return new QuestionsCategory[size];
	        }
	    };

	    protected QuestionsCategory(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}
}

/*
 * Wraps a JSON record about another person: the constructor copies the "obdarexFeedback" and
 * "bubbles" arrays into Java arrays once, while the other getters and setters go straight to the
 * wrapped JSON under fixed keys. Parcelling writes only that JSON as a string, and reading a
 * parcel reruns the JSON constructor, so the two arrays are rebuilt from whatever the JSON held.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonFeedback extends ObdarexObject implements Parcelable{

	public static final int PERSON_ACTION_NONE = 0;
	public static final int PERSON_ACTION_CONTACT_REQUEST_SENT = 1;
	public static final int PERSON_ACTION_SEND_CONTACT_REQUEST = 2;
	public static final int PERSON_ACTION_ACCEPT_CONTACT_REQUEST= 3;
	public static final int PERSON_ACTION_OBDAREX_CONTACT = 4;
	public static final int PERSON_ACTION_CONNTECTED = 5;
	
	public static final int FRIENDSHIP_STATUS_NONE = 0;
	public static final int FRIENDSHIP_STATUS_PHONEBOOK = 1;
	public static final int FRIENDSHIP_STATUS_CONNECT_REQ_SENT = 2;
	public static final int FRIENDSHIP_STATUS_CONNECT_REQ_PENDING = 3;
	public static final int FRIENDSHIP_STATUS_CONNECT_REQ_DENIED = 4;
	public static final int FRIENDSHIP_STATUS_CONNECT_RES_DENIED = 5;
	public static final int FRIENDSHIP_STATUS_APPROVED = 6;
	public static final int FRIENDSHIP_STATUS_REMOVED = 7;
	public static final int FRIENDSHIP_STATUS_BLOCKED = 8;
	

	/**
	 * Null when the JSON has no "bubbles" array; entries that are not numbers become 0 through
	 * optInt.
	 */
	private int mBubbles[];
	/**
	 * Null when "obdarexFeedback" is missing; a slot stays null when its array entry is not a JSON
	 * object, so callers must check each element.
	 */
	private ObdarexFeedbackStats mObdarexFeedbacks[];

	public PersonFeedback(JSONObject json) {
		super(json);

		int i;
		JSONArray jsonArr = json.optJSONArray("obdarexFeedback");
		if (null != jsonArr) {

			mObdarexFeedbacks = new ObdarexFeedbackStats[jsonArr.length()];
			for (i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);
				if (null != obj) {
					mObdarexFeedbacks[i] = new ObdarexFeedbackStats(obj);
				}
			}
		}

		jsonArr = json.optJSONArray("bubbles");
		if (null != jsonArr) {
			mBubbles = new int[jsonArr.length()];
			for (i = 0; i < mBubbles.length; i++)
				mBubbles[i] = jsonArr.optInt(i);
		}
	}

	/**
	 * False both when the array was absent and when it was present but empty, e.g. "bubbles": []
	 * gives a zero-length array and false.
	 */
	public boolean hasBubbles() {
		return mBubbles != null && mBubbles.length > 0;
	}

	public ObdarexFeedbackStats[] getObdarexFeedbacks() {
		return mObdarexFeedbacks;
	}

	public int[] getBubbleFeedbacks() {
		return mBubbles;
	}
	public String getFirstName() {
		return getString("fName");
	}
	public String getLastName() {
		return getString("lName");
	}
	public int getPersonAction() {
		return getInt("personAction");
	}
	public void setObdarexId(String obdarexId){
		setString("obdarexId",obdarexId);
	}
	public String getObdarexId() {
		return getString("obdarexId");
	}
	public String getSummary() {
		return getString("obdarexFeedbackSummary");
	}
	/**
	 * Uses the same "personAction" key that getPersonAction reads.
	 */
	public void setPersonAction(int action){
		setInt("personAction", action);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Creator<PersonFeedback> CREATOR = new Creator<PersonFeedback>() {
		@Override
		public PersonFeedback createFromParcel(Parcel in) {
			PersonFeedback obj = null;
			try {
				obj = new PersonFeedback(in);
			} catch (JSONException e) {
			}
			return obj;
		}

		@Override
		public PersonFeedback[] newArray(int size) {
			return new PersonFeedback[size];
		}
	};

	protected PersonFeedback(Parcel in) throws JSONException {
		this(new JSONObject(in.readString()));
	}

}

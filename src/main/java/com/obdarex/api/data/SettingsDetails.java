/*
 * Holds the user's own profile settings: scalar fields live in the wrapped JSON under fixed keys,
 * while "selfBubbles" and "interests" are also cached as arrays built in the constructor. The two
 * array setters replace the cache and rewrite the matching JSON array together, so the JSON that
 * writeToParcel sends and the Parcel constructor reparses agrees with the cache. The birthday is
 * one string holding a date and an optional flag after the first ';'.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.Logger;
import com.obdarex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDetails extends ObdarexObject implements Parcelable{

	
	/**
	 * Null when the JSON has no "interests" array; non-string entries are stored in their string
	 * form by optString.
	 */
	private String[] mInerests;
	private BubbleOption[] mBubbles;

	public SettingsDetails(JSONObject json) {
		super(json);
		
		JSONArray jsonArr = json.optJSONArray("selfBubbles");
		if (null != jsonArr) {
			mBubbles = new BubbleOption[jsonArr.length()];
			for (int i = 0; i < mBubbles.length; i++)
				mBubbles[i] = new BubbleOption(jsonArr.optJSONObject(i));
		}
		
		jsonArr = json.optJSONArray("interests");
		if (null != jsonArr) {
			mInerests = new String[jsonArr.length()];
			for (int i = 0; i < mInerests.length; i++)
				mInerests[i] = jsonArr.optString(i);
		}
		
	}
	
	
	/**
	 * Joins the non-empty name parts with one space, added only when both exist; e.g. "X" and "Y"
	 * give "X Y", "X" alone gives "X", and neither gives "".
	 */
	public String getFullName(){		
		
		String firstName = getFirstName();
		String lastName = getLastName();
		
		StringBuilder sb = new StringBuilder();
		
		if (!StringUtils.isEmpty(firstName))
			sb.append(firstName);
		
		if (!StringUtils.isEmpty(lastName)){
			if (sb.length() > 0){
				sb.append(" ");
			}
			
			sb.append(lastName);
		}
		return sb.toString();
	}
	public String getFirstName(){
		return getString("fName");
	}
	public String getLastName(){
		return getString("lName");
	}	
	public String getEmail(){
		return getString("mail");
	}
	public int getGender() {
		return getInt("gender");
	}
	public String getHometown() {
		return getString("hometown");
	}
	public String getAbout() {
		return getString("iAm");
	}
	public String[] getInterests() {
		return mInerests;
	}
	public boolean hasBirthday() {
		String bd = getString("birthday");
		return !StringUtils.isEmpty(bd);
	}
	/**
	 * Returns the text before the first ';', the whole string if there is none, or "" when empty;
	 * e.g. "D;false" gives "D".
	 */
	public String getBirthday() {
		String s = getString("birthday");
		if (StringUtils.isEmpty(s))
			s = "";
		else {
			int index = s.indexOf(";");
			if (-1 != index)
				s = s.substring(0, index);
		}
		
		return s;
	}
	/**
	 * True only when the text after the first ';' equals "false", ignoring case; "D;false" gives
	 * true, while "D;true" or plain "D" give false.
	 */
	public boolean isBirthdayHidden() {
		boolean ret = false;
		String s = getString("birthday");
		if (!StringUtils.isEmpty(s)) {
			int index = s.indexOf(";");
			if (-1 != index) {
				ret = s.substring(index + 1).equalsIgnoreCase("false");
			}
		}
		
		return ret;
	}
	public BubbleOption[] getBubbleFeedbacks() {
		return mBubbles;
	}
	public String getProfession() {
		return getString("profession");
	}
	public int getRelationshipStatus() {
		return getInt("relationship");
	}
	public String getFavBand() {
		return getString("singerBand");
	}
	public String getFavShow() {
		return getString("tvMovie");
	}
	
	
	public void setFavMusicBand(String fav){
		setString("singerBand", fav);
	}
	public void setFavTVShow(String fav){
		setString("tvMovie", fav);
	}
	
	public void setFirstName(String firstName){
		setString("fName", firstName);
	}	
	public void setLastName(String firstName){
		setString("lName", firstName);
	}
	public void setEmail(String email){
		setString("mail", email);
	}
	public void setHometown(String hometown) {
		setString("hometown", hometown);
	}
	public void setRelationshipStatus(int status) {
		setInt("relationship", status);
	}
	public void setProfession(String profession) {
		setString("profession", profession);
	}
	public void setAbout(String about) {
		setString("iAm", about);
	}
	/**
	 * Expects the combined "date;flag" form that getBirthday and isBirthdayHidden split.
	 */
	public void setBirthday(String birthday) {
		setString("birthday",birthday);
	}
	public String getExploreId() {
		return getString("exploreId");
	}
	/**
	 * Keeps the cache and the JSON in step; a null array stores an empty "selfBubbles" JSON array,
	 * so after a parcel round trip the getter returns a zero-length array instead of null, and any
	 * JSON error is only logged.
	 */
	public void setBubbleFeedbacks(BubbleOption bubbles[]) {
		mBubbles = bubbles;
		JSONArray jsonArr = new JSONArray();
		if (null != bubbles) {
			for (int i = 0; i < bubbles.length; i++)
				jsonArr.put(bubbles[i]);				
		}
		try {
			getJSON().put("selfBubbles", jsonArr);
		} catch (JSONException e) {
			Logger.l(e);
		}
	}
	/**
	 * Same pattern as setBubbleFeedbacks for "interests", including null becoming an empty JSON
	 * array and JSON errors only being logged.
	 */
	public void setIntrests(String intrests[]) {
		mInerests = intrests;
		JSONArray jsonArr = new JSONArray();
		if (null != mInerests) {
			for (int i = 0; i < mInerests.length; i++)
				jsonArr.put(mInerests[i]);				
		}
		try {
			getJSON().put("interests", jsonArr);
		} catch (JSONException e) {
			Logger.l(e);
		}
		
	}

		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}
	
	public static final Parcelable.Creator<SettingsDetails> CREATOR
	            = new Parcelable.Creator<SettingsDetails>() {
	        public SettingsDetails createFromParcel(Parcel in) {
	        	SettingsDetails obj = null;
				try {
					obj = new SettingsDetails(in);
				} catch (JSONException e) {}
				return obj;        	
	        }
	        
	        public SettingsDetails[] newArray(int size) {
	            return new SettingsDetails[size];
	        }
	    };

	    protected SettingsDetails(Parcel in) throws JSONException {
	    	this(new JSONObject(in.readString()));
		}
}

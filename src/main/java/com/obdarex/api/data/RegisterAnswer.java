package com.obdarex.api.data;

import com.obdarex.Logger;

import org.json.JSONObject;

/**
 * A bare JSONObject, not a ObdarexObject, so it is sent as JSON directly.
 */
public class RegisterAnswer extends JSONObject{

	
	public int getType(){
		return optInt("qType");
	}
	public String getAnswer(){
		return optString("answer");
	}
	

	public void setType(int value) {
		try {
			put("qType",value);
		} catch (Exception e) {			
			Logger.l(e);
		}
	}
	public void setAnswer(String value) {
		try {
			// JSONObject.put with null removes the key, so NULL is stored to keep "answer" present
			// as an explicit null.
			if (null == value)
				put("answer",JSONObject.NULL);
			else
				put("answer",value);
		} catch (Exception e) {			
			Logger.l(e);
		}
	}
}

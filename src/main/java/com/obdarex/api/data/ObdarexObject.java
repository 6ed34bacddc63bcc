/*
 * Base wrapper that keeps one JSONObject and exposes typed, exception-free getters and setters
 * over it for the data classes. Getters use the opt* lookups, so a missing or mistyped key yields
 * a default; setters write back into the same object; and the id and create date are cached in
 * fields on first read. Subclasses parcel by writing getJSON().toString(), so anything written
 * through the setters travels with the object.
 */
package com.obdarex.api.data;

import com.obdarex.Logger;
import com.obdarex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObdarexObject {
    private JSONObject mJSON;

    /**
     * 0 means not yet read; an absent id also reads as 0, so it is read again on each call.
     */
    private int mId = 0;

    private long mCreateDate = 0;

    public ObdarexObject(JSONObject json) {
        mJSON = json;
    }

    @Override
    public String toString() {
        return mJSON != null ? mJSON.toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the wrapped JSON through JSONObject.equals, so instances of different
        // subclasses can be equal.
        return o != null && o instanceof ObdarexObject ? ((ObdarexObject)o).mJSON.equals(mJSON) : false;
    }

    public int getId() {
        if(mId == 0) {
            mId = getInt("id");
        }
        return mId;
    }
    
    public long getCreateDate() {
        if(0 == mCreateDate) {
            mCreateDate = parseCreateDate();
        }
        return mCreateDate;
    }

    /**
     * Updates the cache and the JSON together, so getId and a later parcel agree.
     */
    protected void setId(int aId) {
        mId = aId;
        setInt("id", aId);
    }
    
    protected void handleSetCreateDate(long aDate) {
        mCreateDate = aDate;
        // Stored as the formatted string from StringUtils.getDateString, which parseCreateDate
        // reads back through StringUtils.parseDateString.
        setString("createDate", StringUtils.getDateString(aDate));
    }
    
    protected long parseCreateDate() {
        return StringUtils.parseDateString(getString("createDate"));
    }

    protected JSONObject getJSON() {
        return mJSON;
    }

    protected boolean has(String aAttributeName) {
        return mJSON.has(aAttributeName);
    }
    
    protected int getInt(String aAttributeName) {
        return mJSON.optInt(aAttributeName);
    }
    
    protected int getInt(String aAttributeName, int defValue) {
        return mJSON.optInt(aAttributeName, defValue);
    }
    
    protected long getLong(String aAttributeName) {
        return mJSON.optLong(aAttributeName);
    }
    
    protected double getDouble(String aAttributeName) {
        // optDouble returns NaN, not 0, when the key is missing.
        return mJSON.optDouble(aAttributeName);
    }
    
    protected String getString(String aAttributeName) {
        // optString never returns null, so subclasses call methods such as startsWith on the
        // result without checks.
        String retVal =  mJSON.optString(aAttributeName);
        if(StringUtils.isEmpty(retVal)) {
            retVal = "";
        }
        return retVal;
    }
    
    protected boolean getBoolean(String aAttributeName) {
        return mJSON.optBoolean(aAttributeName);
    }
    
    protected JSONArray getArray(String aAttributeName) {
        return mJSON.optJSONArray(aAttributeName);
    }
    
    protected void setInt(String aAttributeName, int aValue) {
        try {
            mJSON.put(aAttributeName, aValue);
        }catch (JSONException e) {
            Logger.l(e);
        }
    }
    
    protected void setLong(String aAttributeName, long aValue) {
        try {
            mJSON.put(aAttributeName, aValue);
        }catch (JSONException e) {
            Logger.l(e);
        }
    }
    
    protected void setString(String aAttributeName, String aValue) {
        try {
            mJSON.put(aAttributeName, aValue);
        }catch (JSONException e) {
            Logger.l(e);
        }
    }
    
    protected void setBoolean(String aAttributeName, boolean aValue) {
        try {
            mJSON.put(aAttributeName, aValue);
        }catch (JSONException e) {
            Logger.l(e);
        }
    }
    
    protected void setObject(String aAttributeName, JSONObject aValue) {
        try {
            mJSON.put(aAttributeName, aValue);
        }catch (JSONException e) {
            Logger.l(e);
        }
    }
}

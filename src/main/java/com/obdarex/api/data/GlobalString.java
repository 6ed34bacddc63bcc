/*
 * Holds an id and a text value, plus an optional key set later through setKey. isURL tests only
 * for an "http" prefix, so "https" values count too; the value must be non-null.
 */
package com.obdarex.api.data;

public class GlobalString {
    
    public int mId;
    public String mValue;
    private String mKey;
    
    public GlobalString (int id , String value) {
        this.mId = id;
        this.mValue = value;
    }
    
    public int getId() {
        return mId;
    }
    
    public String getValue() {
        return mValue;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isURL() {
        return mValue.startsWith("http");
    }
    
    @Override
    public String toString() {
        return mValue;
    }
}

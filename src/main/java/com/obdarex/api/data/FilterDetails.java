/*
 * Wraps one filter detail whose "values" key holds either plain text or a numeric array, read and
 * written through separate string, int and float accessors. Selection is a boolean flag that
 * Filter.restoreToDefault sets and Filter.getSelectedFilterDetails reads. Parceling writes the
 * JSON string and rebuilds via the JSON constructor.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarex.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterDetails extends ObdarexObject implements Parcelable {

    public FilterDetails(JSONObject json) {
        super(json);
    }

    public String getFilterId() {
        return getString("id");
    }

    public void setSelected(boolean selected) {
        setBoolean("selected", selected);
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public String getQueryParam() {
        return getString("queryParam");
    }

    public String getDefault() {
        return getString("default");
    }

    public String getHint() {
        return getString("hint");
    }

    public String getType() {
        return getString("type");
    }

    public String getValuesString() {
        return getString("values");
    }

    /**
     * Returns null unless "values" is an array; entries that are not numbers read as 0.
     */
    public int[] getValues () {
        JSONArray values = getArray("values");

        int[] ints = null;
        if (values != null) {
            ints = new int[values.length()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = values.optInt(i);
            }
        }

        return ints;
    }

    /**
     * Non-numeric entries read as NaN, the default of optDouble.
     */
    public float[] getValuesFloat() {
        JSONArray values = getArray("values");

        float[] ints = null;
        if (values != null) {
            ints = new float[values.length()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = (float) values.optDouble(i);
            }
        }

        return ints;
    }

    /**
     * Writes into the existing array, which JSONArray pads with nulls when the index is past the
     * end: values [1, 2] with setValue(3, 9) becomes [1, 2, null, 9], and getValues then reports 0
     * for the gap. A negative index throws and is ignored, and nothing happens if "values" is not
     * an array.
     */
    public void setValue(int index, int value) {
        JSONArray values = getArray("values");
        if (values != null) {

            try {
                values.put(index, value);
            }catch (JSONException e) {}
        }
    }

    public void setValueString(String string) {
        setString("values", string);
    }

    /**
     * Overwrites positions from 0 and never shrinks the array, so a longer stored array keeps its
     * tail; a value JSONArray rejects, such as NaN, is logged and the loop goes on.
     */
    public void setValuesFloat(float[] values) {
        JSONArray valuesJSON = getArray("values");
         if (valuesJSON != null) {
             for (int i = 0; i < values.length; i++) {
                 try {
                     valuesJSON.put(i, values[i]);
                 } catch (JSONException e) {
                     Logger.l(e);
                 }
             }

         }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<FilterDetails> CREATOR = new Parcelable.Creator<FilterDetails>() {
        @Override
        public FilterDetails createFromParcel(Parcel source) {

            FilterDetails item = null;
            try {
                item = new FilterDetails(source);
            } catch (JSONException e) {
            }

            return item;
        }

        @Override
        public FilterDetails[] newArray(int size) {
            return new FilterDetails[size];
        }
    };

    protected FilterDetails(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

/*
 * Models one comment as a view over a JSON object: the item id, date, obdarexId, name and content
 * are each read by key from the base object's JSON when asked for. It keeps no fields of its own,
 * so writing the JSON string to a parcel and reparsing it in the creator restores the full state.
 */
package com.obdarex.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem extends ObdarexObject implements Parcelable {
    public CommentItem(JSONObject json) {
        super(json);
    }

    public String getItemId(){
        return getString("itemId");
    }

    public long getDate(){
        return getLong("date");
    }

    public String getObdarexId(){
        return getString("obdarexId");
    }

    public String getName(){
        return getString("name");
    }

    public String getContent(){
        return getString("content");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<CommentItem> CREATOR = new Parcelable.Creator<CommentItem>() {

        @Override
        public CommentItem createFromParcel(Parcel source) {
            CommentItem item = null;
            try {
                item = new CommentItem(source);
            } catch (JSONException e) {
            }
            // A JSONException from reparsing is swallowed, so callers receive null in place of a
            // CommentItem.
            return item;
        }

        @Override
        public CommentItem[] newArray(int size) {
            return new CommentItem[size];
        }
    };

    protected CommentItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}

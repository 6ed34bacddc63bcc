/*
 * Caches inbox and per-friend talk JSON in two SQLite tables. Writers fill them from server items,
 * and readers turn the rows back into InboxItem and TalkItem objects. Both tables use
 * CONFLICT_REPLACE on their primary key, so writing an item again overwrites it rather than
 * duplicating it, and the batch writers wrap their loops in one transaction. Rows that fail to
 * parse are logged and left out of every read instead of failing it. clear empties both tables but
 * keeps their schema.
 */
package com.obdarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.TalkItem;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local store of the inbox (one row per friend, keyed by friendObdarexId) and of the talks with
 * each friend (one row per talkId). Each row keeps the item's JSON. One instance lives in App;
 * it is used from worker threads and the UI thread, and SQLiteDatabase serialises the access.
 */
public class TalksDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "talks.db";
	/**
	 * Raising this drops both tables through onUpgrade, losing all cached inbox items and talks.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_INBOX = "inbox";
	private static final String TABLE_TALKS = "talks";

	public TalksDB(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_INBOX + " (friendObdarexId TEXT PRIMARY KEY, json TEXT NOT NULL)");
		// talkDate is stored outside the JSON so that getTalks can sort on it in SQL.
		db.execSQL("CREATE TABLE " + TABLE_TALKS + " (talkId TEXT PRIMARY KEY, friendObdarexId TEXT NOT NULL, talkDate INTEGER, json TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables only cache server data, so they are rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INBOX);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TALKS);
		onCreate(db);
	}

	/**
	 * All stored inbox items, in no particular order. Never null.
	 */
	public ArrayList<InboxItem> getInbox() {
		ArrayList<InboxItem> items = new ArrayList<InboxItem>();
		Cursor c = getReadableDatabase().query(TABLE_INBOX, new String[] { "json" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				InboxItem item = parseInbox(c.getString(0));
				if (item != null) {
					items.add(item);
				}
			}
		} finally {
			c.close();
		}
		return items;
	}

	/**
	 * The stored inbox item of that friend, or null.
	 */
	public InboxItem getInboxById(String friendObdarexId) {
		Cursor c = getReadableDatabase().query(TABLE_INBOX, new String[] { "json" }, "friendObdarexId = ?",
				new String[] { String.valueOf(friendObdarexId) }, null, null, null);
		try {
			// friendObdarexId is the primary key, so there is at most one row. Unparsable JSON
			// also gives null.
			return c.moveToFirst() ? parseInbox(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Each item replaces the stored item of the same friend.
	 */
	public void insertInbox(ArrayList<InboxItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (InboxItem item : items) {
				// A failed row returns -1 and is ignored; the rest of the batch is still
				// committed.
				db.insertWithOnConflict(TABLE_INBOX, null, inboxValues(item), SQLiteDatabase.CONFLICT_REPLACE);
			}
			// If the loop throws, this is skipped, endTransaction rolls back the whole batch, and
			// the exception reaches the caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the item back over the stored row of the same friend, e.g. after markAsOld.
	 */
	public void update(InboxItem item) {
		// Only rewrites an existing row. For a friend not yet stored, nothing is written and no
		// error is raised.
		getWritableDatabase().update(TABLE_INBOX, inboxValues(item), "friendObdarexId = ?",
				new String[] { item.getFriendObdarexId() });
	}

	/**
	 * The stored talks with that friend, newest first. Never null.
	 */
	public ArrayList<TalkItem> getTalks(String friendObdarexId) {
		ArrayList<TalkItem> items = new ArrayList<TalkItem>();
		Cursor c = getReadableDatabase().query(TABLE_TALKS, new String[] { "json" }, "friendObdarexId = ?",
				new String[] { String.valueOf(friendObdarexId) }, null, null, "talkDate DESC");
		try {
			while (c.moveToNext()) {
				try {
					items.add(new TalkItem(new JSONObject(c.getString(0))));
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		} finally {
			c.close();
		}
		return items;
	}

	/**
	 * Stores the talks under that friend. A talk already stored with the same talkId is replaced,
	 * so none is kept twice.
	 */
	public void insertTalks(String friendObdarexId, ArrayList<TalkItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (TalkItem item : items) {
				ContentValues values = new ContentValues();
				values.put("talkId", item.getTalkId());
				// The friend comes from the argument, not from the item. Because talkId alone is
				// the key, storing a talk again under another friend moves it to that friend.
				values.put("friendObdarexId", friendObdarexId);
				values.put("talkDate", item.getTalkDate());
				values.put("json", item.toString());
				db.insertWithOnConflict(TABLE_TALKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes everything, on logout.
	 */
	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_INBOX, null, null);
		db.delete(TABLE_TALKS, null, null);
	}

	private static ContentValues inboxValues(InboxItem item) {
		ContentValues values = new ContentValues();
		values.put("friendObdarexId", item.getFriendObdarexId());
		values.put("json", item.toString());
		return values;
	}

	private static InboxItem parseInbox(String json) {
		try {
			return new InboxItem(new JSONObject(json));
		} catch (Exception e) {
			Logger.l(e);
			return null;
		}
	}
}

/*
 * Caches the server's contact list in one SQLite table and builds pickable contacts from the
 * device address book. Writes go through insert in a single transaction. Reads go through the
 * private query, which turns each row's JSON back into a Contact; getAll, getContact and isEmpty
 * all read that one table. getLocalNotSelectedContacts combines the two sources: it loads every
 * stored contact first, then scans the address book's phone rows and drops each person with any
 * number that matches a stored one. getPhoneNumbers and findPhotoByPhonenumber only read the
 * address book and never touch the table.
 */
package com.obdarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.obdarex.api.data.Contact;
import com.obdarex.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The user's contacts as received from the server, kept in SQLite: one row per obdarexId holding
 * the contact's JSON and its contactSource. Also reads the phone's address book, whose people are
 * offered as Contacts with obdarexId "BR02" + the local id (digits) of their first number.
 */
public class ContactsManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "contacts.db";
	/**
	 * Raising this runs onUpgrade, which drops every cached contact until the next insert.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_CONTACTS = "contacts";

	/**
	 * The application context, so this long-lived helper keeps no Activity alive. It is used for
	 * the content resolver and for resources.
	 */
	private Context mContext;

	public ContactsManager(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making obdarexId the primary key is what lets insert's CONFLICT_REPLACE swap a contact
		// in place instead of adding a second row.
		db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (obdarexId TEXT PRIMARY KEY, contactSource INTEGER, json TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table only caches server data, so it is rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		onCreate(db);
	}

	/**
	 * Stores the contacts, each replacing the stored one with the same obdarexId. All or none are
	 * stored: true when all were.
	 */
	public boolean insert(ArrayList<Contact> contacts) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				for (Contact c : contacts) {
					ContentValues values = new ContentValues();
					values.put("obdarexId", c.getObdarexId());
					values.put("contactSource", c.getSource());
					values.put("json", c.toString());
					// -1 means this row was not written. Returning here skips
					// setTransactionSuccessful, so endTransaction rolls back the rows already
					// inserted in this call.
					if (-1 == db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)) {
						return false;
					}
				}
				db.setTransactionSuccessful();
				return true;
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			// Also reached when the database cannot be opened, so callers only ever see false,
			// never an exception.
			Logger.l(e);
			return false;
		}
	}

	/**
	 * A new list of the stored contacts of that contactSource, or of all of them for 0.
	 */
	public ArrayList<Contact> getAll(int type) {
		// For 0, both selection and args are null, so the query has no WHERE clause. For example,
		// type 2 binds the string "2" against contactSource.
		String selection = 0 == type ? null : "contactSource = ?";
		String[] args = 0 == type ? null : new String[] { String.valueOf(type) };
		return query(selection, args);
	}

	/**
	 * The stored contact with that obdarexId, or null.
	 */
	public Contact getContact(String obdarexId) {
		// String.valueOf turns a null id into the text "null", so the lookup still runs and
		// normally finds nothing. The primary key allows at most one match.
		ArrayList<Contact> contacts = query("obdarexId = ?", new String[] { String.valueOf(obdarexId) });
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	public boolean isEmpty() {
		// Counts rows without loading them, so no JSON is parsed.
		return 0 == DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONTACTS);
	}

	/**
	 * Deletes every stored contact, on logout.
	 */
	public void clear() {
		getWritableDatabase().delete(TABLE_CONTACTS, null, null);
	}

	/**
	 * The address-book person with that number: the URI of their photo, or null.
	 */
	public String findPhotoByPhonenumber(String phoneNumber) {
		try {
			// Uri.encode keeps characters such as '+', '#' or spaces from breaking the path
			// segment that PhoneLookup matches against.
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			Cursor c = mContext.getContentResolver().query(uri, new String[] { PhoneLookup.PHOTO_URI }, null, null, null);
			if (null != c) {
				try {
					// Only the first match counts. A person without a photo also gives null here.
					return c.moveToFirst() ? c.getString(0) : null;
				} finally {
					c.close();
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return null;
	}

	/**
	 * The numbers of the address-book person that a local contact's id ("BR02" + local id of one
	 * of their numbers) points to, each as "label;number", e.g. "Mobile;+1 555-123-4567". Empty
	 * when no one has that number.
	 */
	public String[] getPhoneNumbers(String id) {
		ArrayList<String> numbers = new ArrayList<String>();
		// Any other id, including null, returns an empty array without querying.
		if (null != id && id.toUpperCase().startsWith(Contact.LOCAL_PREFIX)) {
			String localId = id.substring(Contact.LOCAL_PREFIX.length());
			try {
				Cursor c = mContext.getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, null, null, null);
				if (null != c) {
					try {
						long contactId = -1;
						// First pass: stops at the first row whose number reduces to localId and
						// takes that row's person. With no match, contactId stays -1 and the
						// second pass is skipped entirely.
						while (-1 == contactId && c.moveToNext()) {
							if (null != c.getString(1) && localId.equals(StringUtils.getLocalId(c.getString(1)))) {
								contactId = c.getLong(0);
							}
						}
						// The same number can come from several accounts; it is listed once.
						HashSet<String> seen = new HashSet<String>();
						// Rewinds the same cursor so the second pass sees every phone row again,
						// this time collecting all numbers of the person found.
						c.moveToPosition(-1);
						while (-1 != contactId && c.moveToNext()) {
							String number = c.getString(1);
							// Numbers are deduplicated by local id, not raw text. seen.add returns
							// false for a repeat, so the first spelling in cursor order is the one
							// listed.
							if (contactId == c.getLong(0) && null != number && seen.add(StringUtils.getLocalId(number))) {
								// getTypeLabel gives the localized name of the type, or the row's
								// own LABEL when the type is custom.
								CharSequence label = Phone.getTypeLabel(mContext.getResources(), c.getInt(2), c.getString(3));
								numbers.add(label + ";" + number);
							}
						}
					} finally {
						c.close();
					}
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		return numbers.toArray(new String[numbers.size()]);
	}

	/**
	 * The address-book people with a name, less those with any number already stored as a contact
	 * (by localId, or as "BR02" + local id), sorted by name. Each one is a Contact with fName,
	 * lName (the display name split at its first space), userImage (photo URI or "") and obdarexId
	 * "BR02" + the local id of their first number ("BR02" alone with no number); its
	 * friendshipStatus is 0 (not selected).
	 */
	public ArrayList<Contact> getLocalNotSelectedContacts() {
		HashSet<String> stored = new HashSet<String>();
		for (Contact c : getAll(0)) {
			// Both forms go into one set, so a phone row matches whether the contact was stored
			// with a localId or with a local obdarexId.
			stored.add(c.getLocalId());
			if (c.isLocal()) {
				stored.add(c.getObdarexId().substring(Contact.LOCAL_PREFIX.length()));
			}
		}

		// Keyed by address-book contact id, so each person appears once, in cursor order until the
		// sort.
		LinkedHashMap<Long, Contact> local = new LinkedHashMap<Long, Contact>();
		HashSet<Long> selected = new HashSet<Long>();
		try {
			Cursor c = mContext.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI }, null, null, null);
			if (null != c) {
				try {
					while (c.moveToNext()) {
						long contactId = c.getLong(0);
						String name = null == c.getString(1) ? "" : c.getString(1).trim();
						String localId = null == c.getString(2) ? "" : StringUtils.getLocalId(c.getString(2));
						if (localId.isEmpty()) {
							continue;
						}
						if (stored.contains(localId)) {
							// One stored number marks the whole person, even if an earlier row
							// already added them. The removal happens after both scans.
							selected.add(contactId);
						} else if (!name.isEmpty() && !local.containsKey(contactId)) {
							// Only the person's first usable row creates their Contact, so its
							// obdarexId uses that row's number. Nameless people are skipped.
							local.put(contactId, newLocalContact(name, localId, c.getString(3)));
						}
					}
				} finally {
					c.close();
				}
			}
			// People with no number are listed too (obdarexId "BR02"): the list ignores a tap on them.
			c = mContext.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.HAS_PHONE_NUMBER }, null, null, null);
			while (null != c && c.moveToNext()) {
				if (0 == c.getInt(3) && null != c.getString(1) && !c.getString(1).trim().isEmpty()) {
					local.put(c.getLong(0), newLocalContact(c.getString(1).trim(), "", c.getString(2)));
				}
			}
			if (null != c) {
				c.close();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		// Done last because a person can be added from one row and marked selected from a later
		// one. Phone.CONTACT_ID and Contacts._ID share one id space, so this also covers people
		// from the second query. A failure in either scan is logged, and the method still returns
		// what was collected.
		local.keySet().removeAll(selected);

		ArrayList<Contact> contacts = new ArrayList<Contact>(local.values());
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact c1, Contact c2) {
				// Compares "first last" ignoring case. Collections.sort is stable, so equal names
				// keep cursor order.
				return (c1.getFirstName() + " " + c1.getLastName()).compareToIgnoreCase(c2.getFirstName() + " " + c2.getLastName());
			}
		});
		return contacts;
	}

	private static Contact newLocalContact(String name, String localId, String photoUri) throws JSONException {
		// Splits at the first space only. "Ann  Marie Lee" gives fName "Ann" and, after trimming
		// the rest, lName "Marie Lee".
		int space = name.indexOf(' ');
		JSONObject json = new JSONObject();
		json.put("obdarexId", Contact.LOCAL_PREFIX + localId);
		json.put("fName", space < 0 ? name : name.substring(0, space));
		json.put("lName", space < 0 ? "" : name.substring(space + 1).trim());
		json.put("userImage", null == photoUri ? "" : photoUri);
		return new Contact(json);
	}

	private ArrayList<Contact> query(String selection, String[] args) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor c = getReadableDatabase().query(TABLE_CONTACTS, new String[] { "json" }, selection, args, null, null, null);
		try {
			while (c.moveToNext()) {
				try {
					// A row whose JSON does not parse is logged and skipped, so the list can be
					// shorter than the row count.
					contacts.add(new Contact(new JSONObject(c.getString(0))));
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		} finally {
			c.close();
		}
		return contacts;
	}
}

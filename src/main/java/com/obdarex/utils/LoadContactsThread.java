/*
 * Loads contacts of one type from the app's ContactsManager on the worker thread, then posts to
 * the Handler made in the constructor, so the rest runs on the constructing thread's Looper. There
 * it calls GetContacts with the stored hash for that type, merges any returned contacts into the
 * loaded list, sorts the list by full name and hands it to the listener. The listener must be set
 * before the GetContacts callback fires, or that result goes unreported.
 */
package com.obdarex.utils;

import android.content.Context;
import android.os.Handler;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;
import com.obdarex.api.methods.user.GetContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadContactsThread extends CancelableThread {

	private Context mContext;
	private ArrayList<Contact> mContacts;
	private Handler mHandler;
	private int mType;

	private OnLoadContactsDoneListener mOnLoadContactsDoneListener;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be constructed on
	 * a thread that has one; updateContacts and the listener run there.
	 */
	public LoadContactsThread(Context context, int type) {
		this.mContext = context;
		this.mType = type;
		mHandler = new Handler();
	}

	public void setOnLoadContactsDoneListener(OnLoadContactsDoneListener listener) {
		this.mOnLoadContactsDoneListener = listener;
	}

	@Override
	public void run() {
		ContactsManager cm = ((App) mContext.getApplicationContext()).getContactsManager();
		mContacts = cm.getAll(mType);
		mHandler.post(new Runnable() {
			public void run() {
				updateContacts();
			}
		});
	}

	private void updateContacts() {
		// The key is built per type (type 2 reads hash_contacts_2), so each contact list keeps its
		// own hash.
		String hash = Pref.getPrefString("hash_contacts_" + mType);
		GetContacts getContacts = new GetContacts(mContext, mType, hash);
		getContacts.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				GetContacts getContacts = (GetContacts) method;
				ArrayList<Contact> contacts = getContacts.getResponse();
				if (!contacts.isEmpty()) {
					// The stored hash is replaced only when the response carries contacts, so an
					// empty reply leaves the next request sending the same hash.
					Pref.setPrefString("hash_contacts_" + mType, getContacts.getHash());
					ContactsManager cm = ((App) mContext.getApplicationContext()).getContactsManager();
					// Fetched contacts join the in-memory list only if the local insert succeeds,
					// each replacing the listed one with its obdarexId, so the list stays in step
					// with the store.
					if (cm.insert(contacts)) {
						for (Contact contact : contacts) {
							for (int i = 0; i < mContacts.size(); i++) {
								if (mContacts.get(i).getObdarexId().equals(contact.getObdarexId())) {
									mContacts.remove(i);
									break;
								}
							}
							mContacts.add(contact);
						}
					}
				}

				// Sorting runs whether or not anything was fetched, ordering by "first last" with
				// case-sensitive String.compareTo: "Ann Lee" precedes "Bob Ray", but "ann x"
				// follows "Zed y".
				Collections.sort(mContacts, new Comparator<Contact>() {
					@Override
					public int compare(Contact c1, Contact c2) {
						String c1Name = c1.getFirstName() + " " + c1.getLastName();
						String c2Name = c2.getFirstName() + " " + c2.getLastName();
						return c1Name.compareTo(c2Name);
					}
				});

				// The listener receives the same mContacts list object this thread holds, not a
				// copy.
				if (null != mOnLoadContactsDoneListener) {
					mOnLoadContactsDoneListener.onLoadContactsDone(LoadContactsThread.this, mContacts);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getContacts.call();
	}

	public interface OnLoadContactsDoneListener {
		public void onLoadContactsDone(LoadContactsThread loadContactsThread, ArrayList<Contact> contacts);
	}
}

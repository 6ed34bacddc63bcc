/*
 * Reads cached inbox items from the app's talks database on the worker thread, then posts to the
 * constructor's Handler, so the refresh runs on the constructing thread's Looper. There GetInbox
 * is called with the stored last_inbox_hash. Returned items are written to the database and
 * replace local entries for the same friend. The list, sorted newest first, then goes to the
 * listener.
 */
package com.obdarex.utils;

import android.content.Context;
import android.os.Handler;

import com.obdarex.App;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.methods.talk.GetInbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadInboxThread extends CancelableThread {

	private Context mContext;
	private ArrayList<InboxItem> mInboxItems;
	private Handler mHandler;

	private OnLoadInboxDoneListener mOnLoadInboxDoneListener;

	/**
	 * The Handler must be constructed on a thread with a Looper, since the no-argument Handler
	 * posts back to it.
	 */
	public LoadInboxThread(Context context) {
		this.mContext = context;
		mHandler = new Handler();
	}

	public void setOnLoadInboxDoneListener(OnLoadInboxDoneListener listener) {
		this.mOnLoadInboxDoneListener = listener;
	}

	@Override
	public void run() {
		mInboxItems = ((App) mContext.getApplicationContext()).getTalksDB().getInbox();
		mHandler.post(new Runnable() {
			public void run() {
				updateInboxItems();
			}
		});
	}

	/**
	 * Removes only the first item whose friend id matches; an unknown id leaves the list
	 * unchanged.
	 */
	private void removeItemFromList(ArrayList<InboxItem> items, String obdarexId) {
		for (int i = 0; i < items.size(); i++) {
			InboxItem ii = items.get(i);
			if (ii.getFriendObdarexId().equals(obdarexId)) {
				items.remove(i);
				break;
			}
		}
	}

	private void updateInboxItems() {
		String hash = Pref.getPrefString("last_inbox_hash");
		GetInbox getInbox = new GetInbox(mContext, hash);
		getInbox.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				GetInbox getInbox = (GetInbox) method;
				ArrayList<InboxItem> items = getInbox.getResult();
				if (!items.isEmpty()) {
					((App) mContext.getApplicationContext()).getTalksDB().insertInbox(items);
					// Each fetched item first evicts the local row for the same friend and is then
					// appended, so a list with one row per friend keeps one.
					for (InboxItem item : items) {
						removeItemFromList(mInboxItems, item.getFriendObdarexId());
						mInboxItems.add(item);
					}
				}

				// Descending by talk date: compare(5, 9) returns 1, so the item dated 9 comes
				// first. Equal dates keep their prior order, since Collections.sort is stable.
				Collections.sort(mInboxItems, new Comparator<InboxItem>() {
					@Override
					public int compare(InboxItem c1, InboxItem c2) {
						long c1Date = c1.getTalkDate();
						long c2Date = c2.getTalkDate();
						if (c1Date < c2Date) {
							return 1;
						} else if (c1Date > c2Date) {
							return -1;
						}
						return 0;
					}
				});

				if (null != mOnLoadInboxDoneListener) {
					mOnLoadInboxDoneListener.onLoadInboxDoneListener(mInboxItems);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getInbox.call();
	}

	public interface OnLoadInboxDoneListener {
		public void onLoadInboxDoneListener(ArrayList<InboxItem> inboxItems);
	}
}

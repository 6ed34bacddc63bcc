/*
 * Shows the user's contacts in a searchable list and opens a contact's profile when one is tapped.
 * loadContent shows a spinner and starts a LoadContactsThread. Its callback, onLoadContentDone,
 * drops contacts with friendship status 7 or 8, toggles the empty state, and then either creates
 * the adapter with a click listener or updates the existing one. A tap goes to an installed
 * OnContactSelectedListener if there is one; otherwise the profile is fetched with GetProfile and
 * ContactDetailsFragment is shown. The add button starts AddContactsActivity and a successful
 * result reloads the list, while a bubble-game result copies the returned bubbles onto the last
 * tapped contact and passes that contact to ContactsManager.
 */
package com.obdarex.ui.fragments.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.Contact;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.ui.AddContactsActivity;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.LoadContactsThread;
import com.obdarex.utils.OnAnimationFinishedListener;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONObject;

public class ContactsFragment extends BaseFragment {	
	
	/**
	 * Request codes that let onActivityResult tell the add-contacts result apart from the
	 * bubble-game result.
	 */
	private static final int REQUEST_CONTACTS = 1;
	private static final int REQUEST_BUBBLE = 2;
	private EditText mSearchEdit;
	private ContactsFragmentListAdapter mAdapter;
	private LoadContactsThread mLoader;
	/**
	 * The contact and row from the latest tap. The profile, talk and bubble flows and the bubble
	 * result all read these, so they must be set before any of those run.
	 */
	private Contact mLastClickedContact;
	private View mLastClickedContactView;
	private OnContactSelectedListener mOnContactSelectedListener;


	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();		
	    Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_contacts, container, false);
		FontUtils.setFontForChilds((ViewGroup) view, FontUtils.Font.REGULAR);
		
		// Loading starts before the search box is wired; filterList ignores text until the adapter
		// exists.
		loadContent(view);
		initSearchEditor(view);
		
		((App) getActivity().getApplication()).trackScreen("Contacts");
		
		return view;
	}	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment cancels the contact load that was started most recently.
		if (hidden) {
			if (null != mLoader) {
				mLoader.cancel();
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if ((REQUEST_CONTACTS == requestCode) && 
				(Activity.RESULT_OK == resultCode)) {
			// getView() is null once the view is destroyed, so these UI changes are guarded.
			if (null != getView()) {
				getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.search_bar_container).setVisibility(View.GONE);
				getView().findViewById(R.id.list).setVisibility(View.GONE);
			}
			
			// The background step only posts loadContent back to the UI thread, where it runs if
			// the view still exists; loadContent shows the spinner again itself.
			AsyncTask<Intent, Void, Void> task = new AsyncTask<Intent, Void, Void>() {

				@Override
				protected Void doInBackground(Intent... params) {
					if (null != getActivity()) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (null != getView()) {
									loadContent(getView());
								}
							}
						});
					}
					return null;
				}
			};
			
			task.execute(data);

		} else if ((REQUEST_BUBBLE == requestCode) && 
				(Activity.RESULT_OK == resultCode)) {
			// The bubble game returns its selection under "result_bubbles"; nothing changes when
			// that extra is absent.
			int[] bubbles = data.getIntArrayExtra("result_bubbles");
			if (null != bubbles) {
				mLastClickedContact.setBubbles(bubbles);
				// The manager's copy of the contact is looked up by id, updated separately from
				// the list item, and handed to insert as a one-element list.
				ContactsManager cm = ((App)getActivity().getApplication()).getContactsManager();
				Contact c = cm.getContact(mLastClickedContact.getObdarexId());
				if (null != c) {
					c.setBubbles(bubbles);
					ArrayList<Contact> l = new ArrayList<Contact>();
					l.add(c);
					cm.insert(l);
				}
			}
		}
	}
	
	public void setOnContactSelectedListener(OnContactSelectedListener l) {
		mOnContactSelectedListener = l;
	}
	
	@Override
	protected void updateHeader() {
		getHeader().clear();
		
		// The back button hands the event to the hosting activity's onBackPressed.
		getHeader().showBackButton(true, new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				((BaseActivity) getActivity()).onBackPressed();
			}
		});
		
		getHeader().showActionButton(true, R.drawable.action_add, new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				Intent intent = new Intent(getActivity(), AddContactsActivity.class);
				// REQUEST_CONTACTS makes onActivityResult reload the list when the add screen
				// returns RESULT_OK.
				startActivityForResult(intent, REQUEST_CONTACTS);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		getHeader().showNotificationCount(true);
		getHeader().setTitle(R.string.contacts, false);
	}
	
	private void loadContent(View view) {
		view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		view.findViewById(R.id.search_bar_container).setVisibility(View.GONE);
		view.findViewById(R.id.list).setVisibility(View.GONE);
		// Each call replaces the field with a new loader, so onHiddenChanged can only cancel the
		// latest one.
		mLoader = new LoadContactsThread(view.getContext(), 0);
		mLoader.setOnLoadContactsDoneListener(new LoadContactsThread.OnLoadContactsDoneListener() {
			
			@Override
			public void onLoadContactsDone(LoadContactsThread thread, ArrayList<Contact> contacts) {
				onLoadContentDone(contacts);
			}
		});
		mLoader.start();
	}	
	
	private void handleLoadingError() {
	}
	
	/**
	 * Runs when loading finishes and does nothing if the view is gone. The incoming list is edited
	 * in place before it is handed to the adapter.
	 */
	private void onLoadContentDone(ArrayList<Contact> contacts) {
		if (null != getView()) {
			ListIterator<Contact> iter = contacts.listIterator();
			while (iter.hasNext()) {
				Contact c = iter.next();
				// Removing through the iterator lets the loop drop status 7 and 8 contacts without
				// a ConcurrentModificationException.
				if ((8 == c.getFriendshipStatus()) || (7 == c.getFriendshipStatus())) {
					iter.remove();
				}
			}

			getView().findViewById(R.id.loading).setVisibility(View.GONE);
			getView().findViewById(R.id.search_bar_container).setVisibility(View.VISIBLE);
			// With no contacts left, the search bar is hidden and the empty message is shown in
			// its place.
			if (contacts.isEmpty()) {
				getView().findViewById(R.id.search_bar_container).setVisibility(View.GONE);
				getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.you_have_no_contacts_yet)).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.COND_BOLD));
			} else {
				getView().findViewById(R.id.empty).setVisibility(View.GONE);
				getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
			}
			
			// The adapter and its click listener are created only once; later loads just swap the
			// data through update, which keeps the current search filter.
			if (null == mAdapter) {
				mAdapter = new ContactsFragmentListAdapter(getView().getContext(), contacts);
				ListView list = (ListView) getView().findViewById(R.id.list);
				list.setVisibility(View.VISIBLE);
				list.setAdapter(mAdapter);
				list.setOnItemClickListener(new SafeOnItemClickListener() {
	
					@Override
					public void handleOnClick(AdapterView<?> parent, View view, int position, long id) {
						// getItemAtPosition reads from the adapter's filtered list, so the contact
						// matches the row as displayed.
						Contact contact = (Contact) parent.getItemAtPosition(position);
						if (contact != null) {
                            if (null != mOnContactSelectedListener) {
                            	mOnContactSelectedListener.onContactSelected(getActivity(), contact);
                            } else {
                            	onContactClicked(view, contact);
                            }
						}
					}
				});
			} else {
				mAdapter.update(contacts);
			}
		}
	}
	
	/**
	 * Records the tapped row and contact, then opens that contact's profile.
	 */
	private void onContactClicked(View view, Contact contact) {
		if (null != mLastClickedContactView) {
		}
		
		mLastClickedContactView = view;
		mLastClickedContact = contact;
		
		onProfileClick();
	}
	
	/**
	 * Reads the placeholder resource the adapter stored on the row image, shows progress and
	 * fetches the profile. On error, the default message offers a retry that runs this method
	 * again for the same last tapped contact.
	 */
	private void onProfileClick() {	
		final View contactImage = mLastClickedContactView.findViewById(R.id.image);
		final Integer errorImageRes = (Integer) contactImage.getTag();

		((MainActivity) getActivity()).showProgress(true);
		GetProfile getProfile = new GetProfile(getActivity(), mLastClickedContact.getObdarexId());
		getProfile.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (null != getView()) {
					((MainActivity) getActivity()).showProgress(false);
					GetProfile gp = (GetProfile)method;
					if (gp.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								onProfileClick();
							}
						});
					} else {
						ObdarexProfile profile = gp.getResponse();
						// When the response has no id, a profile is built by parsing the contact's
						// toString() as JSON and is given relation status 1; if parsing fails, the
						// response without an id is passed on unchanged.
						if (StringUtils.isEmpty(profile.getObdarexId())) {
							String contactString = mLastClickedContact.toString();
							try {
								profile = new ObdarexProfile(new JSONObject(contactString));
								profile.setRelationStatus(1);
							} catch (Exception e) {}
						}
						switchToProfileFragment(profile, errorImageRes);						
					}
					
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		
		getProfile.call();
	}	
	
	/**
	 * Opens a talk with the last tapped contact, using the stored inbox entry or else one built
	 * from the contact's JSON text; nothing opens if both give null.
	 */
	private void onTalkClick() {
		String obdarexId = mLastClickedContact.getObdarexId();
		InboxItem inbox = ((App)getActivity().getApplication()).getTalksDB().getInboxById(obdarexId);
		if (inbox == null) {
			try {
				inbox = new InboxItem(new JSONObject(mLastClickedContact.toString()));
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		if (null != inbox) {
			((MainActivity) getActivity()).switchFragment(TalkFragment.newInstance(inbox, ContactsFragment.class.getName(), null, null));
		}
	}
	
	/**
	 * Fetches the profile first because the bubble screen needs its explore id; a response without
	 * an id ends the flow with no message.
	 */
	private void onBubbleClick() {
		((MainActivity) getActivity()).showProgress(true);
		GetProfile getProfile = new GetProfile(getActivity(), mLastClickedContact.getObdarexId());
		getProfile.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (null != getView()) {
					((MainActivity) getActivity()).showProgress(false);
					GetProfile gp = (GetProfile)method;
					if (gp.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								onBubbleClick();
							}
						});
					} else {
						ObdarexProfile profile = gp.getResponse();
						if (!StringUtils.isEmpty(profile.getObdarexId())) {
							loadMyBubblesAndBubble(profile);
						}
						
					}
					
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		
		getProfile.call();
	}
	
	/**
	 * Loads the bubble options for the profile's explore id and then opens the bubble game; an
	 * error offers a retry with the same profile. This callback checks getActivity() rather than
	 * getView().
	 */
	private void loadMyBubblesAndBubble(final ObdarexProfile profile) {
		((MainActivity) getActivity()).showProgress(true);
		GetItemBubbles get = new GetItemBubbles(getActivity(), profile.getExploreId());
		get.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (null != getActivity()) {
					((MainActivity) getActivity()).showProgress(false);
					if (method.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadMyBubblesAndBubble(profile);
							}
						});
					} else {
						GetItemBubbles get = (GetItemBubbles)method;
						startBubbleScreen(profile, get.getBubbleOptions(), get.getBubbleItems());
					}
				}
			}
			

			@Override
			public void onCancelled() {
				
			}
		});
		
		get.call();
	}
	
	/**
	 * Passes both ids, the two bubble lists and send_bubbles=true; the REQUEST_BUBBLE result is
	 * handled in onActivityResult, and any exception here is only logged.
	 */
	private void startBubbleScreen(ObdarexProfile profile, ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles) {
		try {
			Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
   			intent.putExtra("obdarex_id", profile.getObdarexId());
   			intent.putExtra("explore_id", profile.getExploreId());
   			intent.putExtra("send_bubbles", true);
   			intent.putExtra("existing_bubbles", myBubbles);
        	intent.putExtra("bubbles",options);        	
			startActivityForResult(intent, REQUEST_BUBBLE);
			getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	private void onCloseActionsClick() {
	}
	
	/**
	 * Slides the overlay sideways by the width stored in its tag over 300 ms, and returns false
	 * without animating when no width is stored. With direction -1 it first places the overlay at
	 * x = width so it slides back to 0; e.g. width 200 moves from 200 to 0. With direction 1 it
	 * moves 200 to the right from wherever it is.
	 */
	private boolean animActionButton(View overlay, int direction, OnAnimationFinishedListener listener) {
		Integer width = (Integer) overlay.getTag();
		if (null == width) {
			return false;
		}
		
		if (-1 == direction) {
			ViewHelper.setX(overlay, -direction * width);
		}
		
		ViewPropertyAnimator anim = ViewPropertyAnimator.animate(overlay);
		anim.setDuration(300);
		anim.xBy(width * direction);
		if (null != listener) {
			anim.setListener(listener);
		} else {
			// Without a caller listener, a no-op finish listener is attached instead.
			anim.setListener(new OnAnimationFinishedListener(overlay) {
				
				@Override
				public void onAnimationFinished(View view) {
				}
			});
		}
		anim.start();
		
		return true;
	}
	
	/**
	 * Replaces this screen with a ContactDetailsFragment built from the profile.
	 */
	protected void switchToProfileFragment(ObdarexProfile profile, int imageErrorResId) {
		ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(profile);
		switchToFragment(fragment);
	}
	
	private void handleError() {
	}
	
	/**
	 * Every text change refilters the list at once; the clear button empties the field, which
	 * fires the same watcher and restores the full list.
	 */
	private void initSearchEditor(View view) {
		mSearchEdit = (EditText) view.findViewById(R.id.edit);		
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterList(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		View clearButton = view.findViewById(R.id.clear);
		clearButton.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				mSearchEdit.setText("");
			}
		});
	}
	
	private void filterList(String text) {
		if (null != mAdapter) {
			mAdapter.fliter(text);
		}
	}
	

    /**
     * Binds rows with list_item_contact and picks each row's type icon.
     */
    private class ContactsFragmentListAdapter extends ContactsBaseListAdapter {

		public ContactsFragmentListAdapter(Context context, ArrayList<Contact> contacts) {
			super(context, R.layout.list_item_contact, contacts);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		/**
		 * isLocal is checked first, so a local contact shows the phonebook drawable even if its
		 * status is 3. Status 3 shows the app drawable, and any other contact gets red text with
		 * no drawable.
		 */
		@Override
		protected void updateIcon(Contact c, TextView icon) {
			if (c.isLocal()) {
				icon.setText("");
				icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_type_phonebook, 0, 0, 0);
			} else if (3 == c.getFriendshipStatus()) {
				icon.setText("");
				icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_type_obdarex, 0, 0, 0);
			} else {
				icon.setTextColor(getResources().getColor(R.color.text_red));
				icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}			
		}
    	
    }
    
    /**
     * Lets a host replace the default profile navigation; the list's click handler calls it with
     * the activity and the tapped contact.
     */
    public interface OnContactSelectedListener {
    	public void onContactSelected(Context context, Contact contact);
    }
}

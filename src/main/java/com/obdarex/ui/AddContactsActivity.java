/*
 * Lets the user pick contacts from the device address book and submit them with SetContacts,
 * returning the chosen list under RESULT_CONTACTS. Contacts are read on a background thread from
 * ContactsManager and shown in a filterable list; a contact with one phone number toggles on tap,
 * while one with several slides in a contact frame where a number is picked. Selection lives in
 * each Contact itself as friendship status 3, so getSelected, updateIcon and the tick icons all
 * read that field. The header's back button is rebound each time the view switches between list
 * and contact frame.
 */
package com.obdarex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;
import com.obdarex.api.methods.user.SetContacts;
import com.obdarex.ui.fragments.contacts.ContactsBaseListAdapter;
import com.obdarex.utils.AnimationFactory;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class AddContactsActivity extends BlurOverlayActivity {
	
	/**
	 * Result extra key holding the ArrayList of selected contacts passed to setResult.
	 */
	public static final String RESULT_CONTACTS = "result_contacts"; 
	
	private EditText mSearchEdit;
	private Handler mHandler;
	private ContactListAdapter mAdapter;
	private View mListFrame;
	private View mContactFrame;
	/**
	 * The number row whose tick is showing in the contact frame; its tag holds the chosen number.
	 */
	private View mSelectedPhoneView;
	private View mLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_contacts);

		((TextView)findViewById(R.id.title)).setTypeface(FontUtils.getFont(
				this, FontUtils.Font.COND_BOLD));
		
		TextView back = (TextView)findViewById(R.id.back);
		back.setTypeface(FontUtils.getFont(
				this, FontUtils.Font.SEMI_BOLD));
		back.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				onBackPressed();
			}
		});
		
		TextView done = (TextView)findViewById(R.id.done);
		done.setTypeface(FontUtils.getFont(
				this, FontUtils.Font.SEMI_BOLD));
		done.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				onDone();
			}
		});
		
		mHandler = new Handler();
		
		mListFrame = findViewById(R.id.list_frame);
		mContactFrame = findViewById(R.id.contact_frame);
		mLoading = findViewById(R.id.loading);
		// A no-op listener makes the loading overlay clickable, so taps on it are consumed instead
		// of reaching the list beneath.
		mLoading.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
			}
		});
		
		initSearchEditor();
		
		loadContacts();
	}
	
	@Override
	public void onBackPressed() {
		ViewUtils.hideKeyboard(mSearchEdit);
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Sends every contact currently at status 3; the loading overlay blocks input until onPostCall
	 * hides it.
	 */
	private void onDone() {
		mLoading.setVisibility(View.VISIBLE);
		SetContacts setContacts = new SetContacts(this, mAdapter.getSelected());
		setContacts.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}
			@Override
			public void onPostCall(APIMethod method) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				if ( method.hasError() ) {
					handleSetContactsError();
				} else {
					onSetContactsDone();
				}
			}
			@Override
			public void onCancelled() {
			}
		});
		setContacts.call();
	}

    private void handleSetContactsError() {
    }

    /**
     * The result carries the same selection that was sent, then the activity closes through
     * onBackPressed with its fade.
     */
    private void onSetContactsDone() {
		Intent data = new Intent();
		data.putExtra(RESULT_CONTACTS, mAdapter.getSelected());
		setResult(RESULT_OK, data);
		onBackPressed();
	}

	private void initSearchEditor() {
		mSearchEdit = (EditText)findViewById(R.id.edit);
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
		
		View clearButton = findViewById(R.id.clear);
		clearButton.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				mSearchEdit.setText("");
			}
		});
	}
	
	private void filterList(String query) {
		// The adapter exists only after loading finishes, so text typed before then filters
		// nothing.
		if ( mAdapter != null ) {
			mAdapter.fliter(query);
		}
	}
	
	private void loadContacts() {
		mLoading.setVisibility(View.VISIBLE);
		
		// Reading the address book runs off the UI thread; runOnUiThread hands the list back so
		// views are touched only on the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ContactsManager cm = ((App)getApplication()).getContactsManager();
				final ArrayList<Contact> contacts = cm.getLocalNotSelectedContacts();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLoadContactsDone(contacts);
					}
				});
			}
		});
		thread.start();
	}
	
	private void onLoadContactsDone(ArrayList<Contact> contacts) {
		mLoading.setVisibility(View.GONE);
		mAdapter = new ContactListAdapter(this, contacts);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new SafeOnItemClickListener() {
			@Override
			public void handleOnClick(AdapterView<?> adapterView,
					View view, int position, long id){
				Contact contact = (Contact)adapterView.getItemAtPosition(position);
				ContactsManager cm = ((App)getApplication()).getContactsManager();
				// Each entry has the form "type;number" and is split on ";" below; a null or empty
				// array makes the tap do nothing.
				String[] phoneNumbers = cm.getPhoneNumbers(contact.getObdarexId());
				if ( phoneNumbers != null && phoneNumbers.length > 0 ) {
					if ( phoneNumbers.length > 1 ) {
						showMultiPhoneSelector(contact, phoneNumbers, view);
					} else {
						String[] typeAndNumber = phoneNumbers[0].split(";");
						// With a single number there is nothing to choose, so it is stored on the
						// contact and the tick follows the toggled state.
						contact.setLocaleId(typeAndNumber[1]);
						if ( mAdapter.toggleSelected(contact) ) {
							view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
						} else {
							view.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
	}
	
	private void initContactFrame(Contact c, String[] phoneNumbers, View listLineView) {
        // The contact and its list row are kept on the frame so onPhoneNumberSelected can mark
        // both once a number is chosen.
        mContactFrame.setTag( new Object[]{ c, listLineView } );
		TextView name = (TextView)mContactFrame.findViewById(
				R.id.contact_name);
		name.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		name.setText(new StringBuilder(String.valueOf(c.getFirstName())).append(
				" ").append(c.getLastName()).toString());
		ImageView photo = (ImageView)mContactFrame.findViewById(
				R.id.contact_photo);

        ImageView listItemPhoto = (ImageView)listLineView.findViewById(R.id.image);
        int errorResId = 0;
        // Reuses the placeholder the list row chose, kept as an Integer tag on its image, so both
        // show the same colour; otherwise one of four is picked at random, since (int)(4 *
        // Math.random()) is 0 to 3.
        if ( listItemPhoto.getTag() != null ) {
            errorResId = (Integer) listItemPhoto.getTag();
        } else {
            switch( (int)(4 * Math.random()) ) {
                case 0: errorResId = R.drawable.empty_contact_blue; break;
                case 1: errorResId = R.drawable.empty_contact_dblue; break;
                case 2: errorResId = R.drawable.empty_contact_red; break;
                case 3: errorResId = R.drawable.empty_contact_yellow; break;
            }
        }

		Uri imageUri = Uri.parse(c.getUserImage());
		ImageLoader.with(getApplicationContext())
				.load(imageUri)
				.placeholder(errorResId)
				.error(errorResId)
				.into(photo);
		
		String localId = c.getLocalId();
		
		// Only three number rows exist, so numbers past the third are not shown. Each row after
		// the first has a divider above it: with two numbers, rows 1 and 2 and div_1_2 show while
		// row 3 and div_2_3 are gone.
		int[] numberViews = {R.id.phone_number_1, R.id.phone_number_2, 
				R.id.phone_number_3 };
		int[] divs = {R.id.div_1_2, R.id.div_2_3};
		View view;
		for ( int i = 0; i < numberViews.length; i++ ) {
			view = findViewById(numberViews[i]);
			if ( i < phoneNumbers.length ) {
				view.setVisibility(View.VISIBLE);
				if ( i > 0 ) {
					findViewById(divs[i - 1]).setVisibility(View.VISIBLE);
				}
				String[] typeAndNumber = phoneNumbers[i].split(";");
				String phoneNumber = typeAndNumber[1];
				
				boolean selected = false;
				// A row starts ticked when its number maps through StringUtils.getLocalId to the
				// id already stored on the contact.
				if ( !TextUtils.isEmpty(localId) ) {
					String iterLocleId = StringUtils.getLocalId(phoneNumber);
					selected = iterLocleId.equals(localId);
				}
				
				initContactNumberView(view, typeAndNumber[0], phoneNumber, 
						selected);
				
			} else {
				view.setVisibility(View.GONE);
				if ( i > 0 ) {
					findViewById(divs[i - 1]).setVisibility(View.GONE);
				}
			}
		}
	}

	private void initContactNumberView(View view, String label, String number, 
			boolean checked) {
		view.setTag(number);
		view.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
                // Only one tick shows at a time: the old row's check is hidden before the tapped
                // row becomes mSelectedPhoneView.
                if (mSelectedPhoneView != null) {
                    ((ImageView) mSelectedPhoneView.findViewById(R.id.check)).setVisibility(View.INVISIBLE);
                }
				mSelectedPhoneView = v;
                ((ImageView)mSelectedPhoneView.findViewById(R.id.check)).setVisibility(View.VISIBLE);
				onPhoneNumberSelected(v.getTag().toString());
			}
		});
		TextView labelView = (TextView)view.findViewById(R.id.label);
		labelView.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		labelView.setText(label);
		
		TextView numberView = (TextView)view.findViewById(R.id.number);
		numberView.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		numberView.setText(number);
		
		ImageView checkView = (ImageView)view.findViewById(R.id.check);
		if ( checked ) {
			mSelectedPhoneView = view;
			checkView.setVisibility(View.VISIBLE);
		} else {
			checkView.setVisibility(View.INVISIBLE);
		}
	}

	private void onPhoneNumberSelected(String phoneNumber) {
		mSelectedPhoneView.setTag(phoneNumber);
		// The 300 ms delay lets the new tick be seen before sliding back; the number is read back
		// from mSelectedPhoneView's tag when the runnable runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String phoneNumber = mSelectedPhoneView.getTag().toString();
				
				Object[] data = (Object[])mContactFrame.getTag();

                Contact contact = (Contact)data[0];
				View listViewItem = (View)data[1];

				contact.setLocaleId(phoneNumber);
				mAdapter.setSelected(contact);
				
				listViewItem.findViewById(R.id.icon).setVisibility(View.VISIBLE);
				
				backToList();
			}
		}, 300);
	}

	private void showMultiPhoneSelector(Contact c, String[] phoneNumbers,
			View listLineView) {
		// The header is switched first so back returns to the list, and title and done are hidden
		// while a number is being chosen.
		setContactHeader();
		
		initContactFrame(c, phoneNumbers, listLineView);
		
		mContactFrame.setVisibility(View.VISIBLE);
		Interpolator interpolator = AnimationUtils.loadInterpolator(this,
                android.R.anim.decelerate_interpolator);
		Animation in = AnimationFactory.inFromRightAnimation(400, interpolator);
		Animation out = AnimationFactory.outToLeftAnimation(400, interpolator);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The list is hidden only when its exit animation ends, so it stays visible while
				// sliding out.
				mListFrame.setVisibility(View.GONE);
			}
		});
		mContactFrame.startAnimation(in);
		mListFrame.startAnimation(out);
	}

	private void backToList() {
		setListHeader();
		mListFrame.setVisibility(View.VISIBLE);
		Interpolator interpolator = AnimationUtils.loadInterpolator(this, 
                android.R.anim.decelerate_interpolator);
		Animation in = AnimationFactory.inFromLeftAnimation(400, interpolator);
		Animation out = AnimationFactory.outToRightAnimation(400, interpolator);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mContactFrame.setVisibility(View.GONE);
			}
		});
		mListFrame.startAnimation(in);
		mContactFrame.startAnimation(out);
	}
	
	private void setListHeader() {
		TextView back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				onBackPressed();
			}
		});
		findViewById(R.id.title).setVisibility(View.VISIBLE);
		findViewById(R.id.done).setVisibility(View.VISIBLE);
	}

	private void setContactHeader() {
		TextView back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				backToList();
			}
		});
		findViewById(R.id.title).setVisibility(View.INVISIBLE);
		findViewById(R.id.done).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Marks selection with friendship status 3 and clears it with 0, writing straight onto the
	 * Contact objects the list shows.
	 */
	private class ContactListAdapter extends ContactsBaseListAdapter {
		
		public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
			super(context, R.layout.list_item_contact, contacts);
		}
		
		public ArrayList<Contact> getSelected() {
			ArrayList<Contact> retVal = new ArrayList<Contact>();
			for ( Contact c : getContacts() ) {
				if ( 3 == c.getFriendshipStatus() ) {
					retVal.add(c);
				}
			}
			return retVal;
		}
		
		public boolean toggleSelected(Contact c) {
			// Returns true when the contact becomes selected: a contact at status 3 drops to 0,
			// and any other status becomes 3.
			boolean retVal = 3 != c.getFriendshipStatus();
			if ( retVal ) {
				c.setFriendshipStatus(3);
			} else {
				c.setFriendshipStatus(0);
			}
			return retVal;
		}
		
		/**
		 * Unlike toggleSelected this always marks, so picking a number in the contact frame never
		 * unselects the contact.
		 */
		public void setSelected(Contact c) {
			c.setFriendshipStatus(3);
		}
		
		@Override
		protected void updateIcon(Contact c, TextView icon) {
			if ( 3 == c.getFriendshipStatus() ) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.INVISIBLE);
			}
		}
	}
}

/*
 * Lets the user choose where the people for a bubble come from, then hands off to BubbleFragment.
 * The header's flip action replaces this screen with MeFragment, and two buttons start the two
 * paths. The contacts button opens BubbleFragment with argument 1 right away. The phonebook button
 * opens BubbleFragment with argument 2 when the app's ContactsManager already holds contacts.
 * Otherwise it loads them on a LoadContactsThread and, if none are found, sends the user to
 * AddContactsActivity, whose OK result leads to the same BubbleFragment.
 */
package com.obdarex.ui.fragments.bubbles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.api.data.Contact;
import com.obdarex.ui.AddContactsActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.utils.LoadContactsThread;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

public class BubbleChooserFragment extends BaseFragment {
	
	/**
	 * Request code that startContactsActivity passes to startActivityForResult and that
	 * onActivityResult matches.
	 */
	public final static int REQUEST_CONTACTS = 1;
	
	public static BubbleChooserFragment newInstance() {
		BubbleChooserFragment fragment = new BubbleChooserFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_bubble_chooser, container, false);
		getHeader().clear();
		
		getHeader().showActionButton(true, R.drawable.action_flip, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				flip(MeFragment.newInstance(0));
			}
		});
		getHeader().showNotificationCount(true);
		getHeader().setTitle(R.string.dropdown_bubble, true);
		
		initButtons(view);
		
		((App) getActivity().getApplication()).trackScreen("PreBubble");
		
		return view;
	}

	@Override
	public boolean onBackPressed() {
		if (getActivity() == null) {}
		// Always returns false, so this fragment never claims the back press.
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from AddContactsActivity moves on; a cancelled result leaves the user
		// on this chooser.
		if (REQUEST_CONTACTS == requestCode && Activity.RESULT_OK == resultCode) {
			switchToFragment(BubbleFragment.newInstance(2));
		}
	}


	private void initButtons(View view) {
		view.findViewById(R.id.phonebook).setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View arg0) {
				pickFromPhonebook();
			}
		});
		
		view.findViewById(R.id.contacts).setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View arg0) {
				pickFromContacts();
			}
		});
	}

	private void pickFromPhonebook() {
		ContactsManager cm = ((App)getActivity().getApplication()).getContactsManager();
		
		// Contacts already held by the manager skip the background load and the progress
		// indicator.
		if (!cm.isEmpty()) {
			switchToFragment(BubbleFragment.newInstance(2));
		} else {
			((MainActivity) getActivity()).showProgress(true);
			LoadContactsThread thread = new LoadContactsThread(getActivity(), 2);
			thread.setOnLoadContactsDoneListener(new LoadContactsThread.OnLoadContactsDoneListener() {
				@Override
				public void onLoadContactsDone(LoadContactsThread thread,
						ArrayList<Contact> contacts) {
					// The load can finish after the fragment has left its activity; with no
					// activity, the progress call and the fragment switch are skipped.
					if (getActivity() != null) {
						((MainActivity) getActivity()).showProgress(false);
						
						// An empty load result sends the user to add contacts instead of opening
						// an empty bubble screen.
						if (!contacts.isEmpty()) {
							switchToFragment(BubbleFragment.newInstance(2));
						} else {
							startContactsActivity();
						}
					}
				}
			});
			thread.start();
		}
	}
	
	private void startContactsActivity() {
		Intent intent = new Intent(getActivity(), AddContactsActivity.class);
		startActivityForResult(intent, REQUEST_CONTACTS);
		// The fade transition is set right after the activity starts, so it applies to that
		// transition.
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void pickFromContacts() {
		switchToFragment(BubbleFragment.newInstance(1));
	}
}

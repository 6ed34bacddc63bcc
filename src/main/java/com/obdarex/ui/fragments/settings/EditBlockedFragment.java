/*
 * Shows the user's blocked contacts and lets them unblock each one. onCreateView requests the list
 * with GetBlockedContacts; onLoadBlockedContactsDone then shows either the empty view or one row
 * plus a divider per contact in mContainer. Tapping a row slides that row's unblock overlay in and
 * slides the previously tapped row's overlay back out, with mCurrUnblockedItem remembering that
 * row. Tapping unblock removes the row at once and sends SetBlocked; on success the
 * ContactsManager copy of the contact is marked unblocked and inserted again.
 */
package com.obdarex.ui.fragments.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Contact;
import com.obdarex.api.methods.user.GetBlockedContacts;
import com.obdarex.api.methods.user.SetBlocked;
import com.obdarex.ui.MainActivity;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.OnAnimationFinishedListener;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class EditBlockedFragment
	extends BaseEditFragment
{
	// Public methods

	public static EditBlockedFragment newInstance()
	{
		EditBlockedFragment fragment = new EditBlockedFragment();

		// The bundle is empty because this editor takes no arguments.
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	// Public methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_settings_editor_blocked, container, false);
		mContainer = (ViewGroup) view.findViewById(R.id.container);
		mEmpty = view.findViewById(R.id.empty);

		// mCM is needed later by the unblock callbacks to update the locally stored contact.
		mCM = ((App) getActivity().getApplication()).getContactsManager();

		// The result is handled in onPostCall of the listener set up there.
		loadBlockedContacts();

		TextView tv1 = (TextView) mEmpty.findViewById(R.id.you_have_no_blocked_contacts);
		Typeface font = FontUtils.getFont(getActivity(), Font.COND_BOLD);
		tv1.setTypeface(font);

		TextView tv2 = (TextView) mEmpty.findViewById(R.id.you_are_a_people_person);
		font = FontUtils.getFont(getActivity(), Font.REGULAR);
		tv2.setTypeface(font);

		return view;
	}

	public void setOnEditBlockedDoneListener(OnEditBlockedDoneListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onEditReady()
	{
	}

	// Protected methods

	@Override
	protected void updateHeader()
	{
		getHeader().clear();
		getHeader().showNotificationCount(true);
		getHeader().showBackButton(true, new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				((MainActivity) getActivity()).onBackPressed();
			}
		});
		getHeader().setTitle(R.string.blocked, false);
	}

	// Private methods

	private void loadBlockedContacts()
	{
		GetBlockedContacts gbc = new GetBlockedContacts(getActivity());
		gbc.setListener(new APIMethod.APIMethodListener()
		{
			@Override
			public void onPreCall()
			{
			}

			@Override
			public void onPostCall(APIMethod method)
			{
				// A null view means the fragment's view was destroyed before the reply came back,
				// so the result is dropped rather than applied to views that are gone.
				if (getView() != null)
				{
					if (method.hasError())
					{
						// The retry runnable repeats the whole request, including a fresh
						// listener.
						showDefaultErrorMessage(new Runnable()
						{
							@Override
							public void run()
							{
								loadBlockedContacts();
							}
						});
					}
					else
					{
						ArrayList<Contact> recents =
							((GetBlockedContacts) method).getResult();
						onLoadBlockedContactsDone(recents);
					}
				}
			}

			@Override
			public void onCancelled()
			{
			}
		});
		gbc.call();
	}

	private void handleError()
	{
	}

	private void onLoadBlockedContactsDone(ArrayList<Contact> contacts)
	{
		// An empty list shows only mEmpty; otherwise mEmpty is hidden and the rows are built.
		if (contacts.isEmpty())
		{
			mEmpty.setVisibility(View.VISIBLE);
			mContainer.setVisibility(View.GONE);
		}
		else
		{
			mEmpty.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			for (Contact c : contacts)
			{
				// Inflated without a parent; addView below gives it the container's default layout
				// params.
				View v = inflater.inflate(R.layout.list_item_blocked, null);
				v.setOnClickListener(new SafeOnClickListener()
				{
					@Override
					public void handleOnClick(View v)
					{
						onItemClicked(v);
					}
				});

				int errorResId = 0;
				// Math.random() lies in [0, 1), so multiplying by 4 and truncating gives 0 to 3
				// and picks one of four placeholder drawables; for example 0.62 * 4 = 2.48 gives
				// 2, the red one. The default case cannot be reached.
				switch ((int) (Math.random() * 4))
				{
					case 0:
						errorResId = R.drawable.empty_contact_blue;
						break;

					case 1:
						errorResId = R.drawable.empty_contact_dblue;
						break;

					case 2:
						errorResId = R.drawable.empty_contact_red;
						break;

					case 3:
						errorResId = R.drawable.empty_contact_yellow;
						break;

					default:
						break;
				}

				ImageView image = (ImageView) v.findViewById(R.id.image);
				String imageUrl =
					Globals.getInstance().getUserImage(
						getActivity(),
						c.getObdarexId(),
						c.getUserImage(),
						80);
				// errorResId is shown in place of the photo if loading fails.
				ImageLoader.with(getActivity()).load(imageUrl).error(errorResId).into(image);

				String firstName = c.getFirstName();
				String name = firstName + " " + c.getLastName();
				// For "Ann Lee" the regular span covers 0 to 3 ("Ann"), the bold span covers 4 to
				// 7 ("Lee"), and the space at 3 is left unstyled.
				SpannableStringBuilder str = new SpannableStringBuilder(name);

				Typeface font = FontUtils.getFont(getActivity(), Font.REGULAR);
				str.setSpan(
					new CustomTypefaceSpan("", font),
					0,
					firstName.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				font = FontUtils.getFont(getActivity(), Font.BOLD);
				str.setSpan(
					new CustomTypefaceSpan("", font),
					firstName.length() + 1,
					name.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				TextView nameTextView = (TextView) v.findViewById(R.id.name);
				nameTextView.setText(str);

				View unblock = v.findViewById(R.id.unblock);
				// The shared click handler reads the contact back from this tag to know which one
				// to unblock.
				unblock.setTag(c);
				unblock.setOnClickListener(new SafeOnClickListener()
				{
					@Override
					public void handleOnClick(View v)
					{
						Contact c = (Contact) v.getTag();
						unblockContact(c);

						// The row is the unblock button's grandparent, so this depends on the
						// button sitting two levels below the root of list_item_blocked; the row
						// is removed before the server replies.
						View item = (View) v.getParent()
							.getParent();
						mContainer.removeView(item);

						if (mContainer.getChildCount() == 0)
						{
							mEmpty.setVisibility(View.VISIBLE);
							mContainer.setVisibility(View.GONE);
						}
					}
				});

				mContainer.addView(v);

				// With a root given, inflate attaches the divider straight to mContainer after
				// each row.
				inflater.inflate(R.layout.list_div, mContainer);
			}
		}
	}

	private void unblockContact(Contact c)
	{
		// false asks the server to clear the blocked flag.
		SetBlocked set = new SetBlocked(getActivity(), c.getObdarexId(), false);
		set.setListener(new APIMethod.APIMethodListener()
		{
			@Override
			public void onPreCall()
			{
			}

			@Override
			public void onPostCall(APIMethod method)
			{
				if (!method.hasError())
				{
					SetBlocked sb = (SetBlocked) method;
					// The contact is looked up by the id the request carried; if the manager has
					// no such contact, nothing is updated locally.
					Contact c = mCM.getContact(sb.getObdarexId());
					if (c != null)
					{
						c.unblock();

						ArrayList<Contact> contacts = new ArrayList<Contact>();
						contacts.add(c);

						// insert takes a list, so the single updated contact is wrapped in one to
						// store the unblocked state.
						mCM.insert(contacts);
					}
				}
			}

			@Override
			public void onCancelled()
			{
			}
		});
		set.call();
	}

	private void onItemClicked(View v)
	{
		// A different row was tapped before: if its overlay is showing, slide it back by +width
		// and hide its layer when the animation ends.
		if (mCurrUnblockedItem != null && mCurrUnblockedItem != v)
		{
			View unblockLayer = mCurrUnblockedItem.findViewById(R.id.unblock_layer);

			if (unblockLayer.getVisibility() == View.VISIBLE)
			{
				final View overlay = unblockLayer.findViewById(R.id.unblock_overlay);

				animUnblockButton(overlay, 1, new OnAnimationFinishedListener(overlay)
				{
					@Override
					public void onAnimationFinished(View view)
					{
						((View) view.getParent()).setVisibility(View.GONE);
					}
				});
			}
		}

		mCurrUnblockedItem = v;
		View unblockLayer = v.findViewById(R.id.unblock_layer);

		// Tapping the same row again while its overlay is showing slides it back and hides the
		// layer, so repeated taps toggle it.
		if (unblockLayer.getVisibility() == View.VISIBLE)
		{
			final View overlay = unblockLayer.findViewById(R.id.unblock_overlay);

			animUnblockButton(overlay, 1, new OnAnimationFinishedListener(overlay)
			{
				@Override
				public void onAnimationFinished(View view)
				{
					((View) view.getParent()).setVisibility(View.GONE);
				}
			});
		}
		else
		{
			unblockLayer.setVisibility(View.VISIBLE);
			View overlay = unblockLayer.findViewById(R.id.unblock_overlay);
			overlay.setVisibility(View.VISIBLE);

			// On the first open the overlay has not been measured and its tag is still null, so
			// the animation is deferred until layout gives it a width.
			if (!animUnblockButton(overlay, -1, null))
			{
				overlay.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewOnGlobalLayoutListener(overlay)
					{
						@Override
						public void onGlobalLayout()
						{
							super.onGlobalLayout();
							View overlay = getInflatedView();
							int width = overlay.getWidth();
							// The measured width is stored in the tag so that later taps can
							// animate at once without waiting for layout.
							overlay.setTag(width);
							animUnblockButton(overlay, -1, null);
						}
					});
			}
		}
	}

	private boolean animUnblockButton(
		View overlay, int direction, OnAnimationFinishedListener listener)
	{
		// The tag holds the overlay's width in pixels; with width 240, direction -1 moves it by
		// -240 (sliding in) and direction 1 moves it by +240 (sliding back). It returns false when
		// no width is stored yet, so the caller can wait for layout.
		Integer trasX = (Integer) overlay.getTag();
		boolean val = false;

		if (trasX != null)
		{
			ViewPropertyAnimator anim = ViewPropertyAnimator.animate(overlay);
			anim.setDuration(300);

			anim.translationXBy(trasX * direction);

			if (listener != null)
				anim.setListener(listener);

			anim.start();

			val = true;
		}

		return val;
	}

	// Data

	private ViewGroup               mContainer;
	private View                    mEmpty;
	/**
	 * The row whose overlay was last toggled; it is used to close that overlay when another row is
	 * tapped.
	 */
	private View                    mCurrUnblockedItem;
	private ContactsManager         mCM;
	private OnEditBlockedDoneListener mListener;

	// Interfaces

	public interface OnEditBlockedDoneListener
	{
		public void onEditBlockedDone();
	}
}

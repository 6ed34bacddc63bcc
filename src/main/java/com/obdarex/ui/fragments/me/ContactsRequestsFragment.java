/*
 * Shows incoming contact requests followed by contact suggestions, both fetched in one API call,
 * and lets the user approve, add or hide each entry. onCreateView inflates the layout and starts
 * loadContent, whose callback hides the spinner and then either offers a retry or passes both
 * lists to onLoadContentDone, which builds the adapter or shows the empty view. Row buttons carry
 * their ContactRequest as a view tag. Click handlers change the row in place, mark the item
 * approved so later rebinds draw the same state, and send a status change or suggestion deletion
 * whose listeners ignore the result.
 */
package com.obdarex.ui.fragments.me;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.ContactRequest;
import com.obdarex.api.methods.user.DeleteSuggestion;
import com.obdarex.api.methods.user.GetContactsRequests;
import com.obdarex.api.methods.user.SetFriendshipStatus;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

public class ContactsRequestsFragment extends BaseFragment {
	
	/**
	 * Shown instead of the list when both lists are empty, either right after loading or once the
	 * last row is hidden.
	 */
	private View mEmpty;
	private View mProgress;
	/**
	 * Assigned only after a successful load with at least one item; onHide uses it, and hide
	 * buttons exist only in rows this adapter creates.
	 */
	private RequestListAdapter mAdatper;

	public ContactsRequestsFragment() {
		
	}
	
	public static ContactsRequestsFragment newInstance() {
		ContactsRequestsFragment fragment = new ContactsRequestsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_contacts_requests, container, false);	
		FontUtils.setFontForChilds((ViewGroup)view, FontUtils.Font.REGULAR);
		
		mEmpty = view.findViewById(R.id.empty);
		
		mProgress = view.findViewById(R.id.loading);
		
		// Must run after mProgress is assigned, because loadContent makes the spinner visible at
		// once.
		loadContent();

		App app = (App) getActivity().getApplication();
        app.trackScreen("ContactsRequests");

		return view;
	}
	
	@Override
    protected void updateHeader() {
		getHeader().clear();
		getHeader().showBackButton(true, new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				((BaseActivity)getActivity()).onBackPressed();
			}
		});
		
		getHeader().showNotificationCount(false);
		getHeader().setTitle(R.string.contact_requests, false);
	}
    
	/**
	 * On error the retry runnable calls this method again, which shows the spinner and issues a
	 * fresh request, with no limit on retries.
	 */
	private void loadContent() {
		mProgress.setVisibility(View.VISIBLE);
		
		GetContactsRequests gcr = new GetContactsRequests(getActivity());
		gcr.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				// Hidden before branching so the spinner disappears on both the error and the
				// success path.
				mProgress.setVisibility(View.GONE);
				
				GetContactsRequests gqd = (GetContactsRequests)method;
				if (gqd.hasError()) {
					showDefaultErrorMessage(new Runnable() {

						@Override
						public void run() {
							loadContent();
						}
					});
				} else {
					onLoadContentDone(gqd.getOpenRequests(), gqd.getSuggestions());
				}
				
			}

			@Override
			public void onCancelled() {
			}
		});
		gcr.call();
	}
	
	private void onLoadContentDone(ArrayList<ContactRequest> items, ArrayList<ContactRequest> suggestions) {
		// The response arrives asynchronously, so the fragment's view may already be gone; then
		// nothing is drawn.
		if (getView() != null) {
			ListView list = (ListView)getView().findViewById(R.id.list);
			
			// The list is shown as soon as either list has entries.
			if (items.isEmpty() && suggestions.isEmpty()) {
				mEmpty.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			} else {
				mEmpty.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				
				mAdatper = new RequestListAdapter(getView().getContext(), items, suggestions);
				list.setVisibility(View.VISIBLE);
				list.setAdapter(mAdatper);
			}
		}
	}
	
	/**
	 * Rewrites the row's name text into two lines. If the first line, including its newline, is 16
	 * characters, the regular span covers indices 0 to 15 and the bold span runs from index 17 to
	 * the end.
	 */
	private void setApproveText(View view, ContactRequest cr) {
		view.findViewById(R.id.approve).setVisibility(View.GONE);
		
		TextView tv = (TextView)view.findViewById(R.id.name);
		
		String name = cr.getFirstName() + " " + cr.getLastName() + " " + getString(R.string.and_you) + "\n";
		String secondLine = getString(R.string.are_not_connected);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(name);
		
		CustomTypefaceSpan regFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		ssb.setSpan(regFont, 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		ssb.append(secondLine);

		CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
		ssb.setSpan(boldFont, name.length() + 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		tv.setText(ssb);
	}
	
	private void onApprove(View view, ContactRequest cr) {
		// The clicked view is the approve button, and its grandparent is taken as the row, so this
		// depends on the button being nested two levels below the row's root.
		View row = (View)view.getParent().getParent();
		
		setApproveText(row, cr);
		
		// Marking the item approved makes getView redraw the approved text whenever this row is
		// bound again.
		cr.markAsApproved();
		
		// The value passed to SetFriendshipStatus differs per action: 6 here, 2 in onAdd, and 5 in
		// onHide for requests.
		updateFriendshipStatus(cr.getObdarexId(), 6);
	}
	
	private void onAdd(View view, ContactRequest cr) {
		View row = (View)view.getParent().getParent();
		
		setAddedText(row, cr);
		
		cr.markAsApproved();
		
		updateFriendshipStatus(cr.getObdarexId(), 2);
	}

	/**
	 * Replaces the name with the waiting-for-approval message in regular black text; getView's
	 * unapproved branch restores the bold typeface on recycled rows.
	 */
	private void setAddedText(View view, ContactRequest cr) {
		view.findViewById(R.id.approve).setVisibility(View.GONE);
		
		TextView tv = (TextView)view.findViewById(R.id.name);
		
		tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		tv.setTextColor(getResources().getColor(R.color.text_black));
		tv.setText(R.string.contact_request_sent_waiting_for_approval);
	}
	
	/**
	 * The item is removed from the adapter before any request is sent, so the row vanishes at
	 * once. The type of call is chosen by cr.isSuggestion(), not by the row's position.
	 */
	private void onHide(ContactRequest cr) {
		mAdatper.remove(cr);
		if (cr.isSuggestion()) {
			deleteSuggestion(cr.getObdarexId());
		} else {
			updateFriendshipStatus(cr.getObdarexId(), 5);
		}
		
		// Checked after removal, so hiding the last remaining row switches to the empty view.
		if (mAdatper.isEmpty()) {
			mEmpty.setVisibility(View.VISIBLE);
			ListView list = (ListView)(getView().findViewById(R.id.list));
			list.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The listener does nothing, so a failed call is not reported and the row change already made
	 * on screen stays.
	 */
	private void updateFriendshipStatus(String obdarexId, int value) {
		SetFriendshipStatus method = new SetFriendshipStatus(getActivity(), obdarexId, value);
		method.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}
	
	private void deleteSuggestion(String obdarexId) {
		DeleteSuggestion method = new DeleteSuggestion(getActivity(), obdarexId);
		method.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}
	
	/**
	 * Presents the two lists as one sequence: positions 0 to r-1 are requests and r to r+s-1 are
	 * suggestions. With 2 requests and 3 suggestions the count is 5, and position 3 maps to
	 * suggestions.get(1).
	 */
	private class RequestListAdapter extends BaseAdapter {

		private class ViewHolder {
			public TextView mName;
			public TextView mTitle;
			public View mHide;
			public TextView mApprove;
			public ImageView mImage;
			public ImageView mIcon;
			public ViewGroup mNameLine;
		}
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<ContactRequest> mRequests;
		private ArrayList<ContactRequest> mSuggestions;
		
		public RequestListAdapter(Context context, ArrayList<ContactRequest> items, ArrayList<ContactRequest> suggestions) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mRequests = items;
			mSuggestions = suggestions;
		}

		/**
		 * The item is in only one of the lists, so removing it from both is harmless;
		 * ArrayList.remove(Object) matches by equals.
		 */
		public void remove(ContactRequest cr) {
			mRequests.remove(cr);
			mSuggestions.remove(cr);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mRequests.size() + mSuggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return position < mRequests.size() ? mRequests.get(position) : mSuggestions.get(position - mRequests.size());
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so an item's id shifts after a removal above it.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// New rows get their views cached in a ViewHolder. The hide listener is attached once
			// because it reads the item from the tag on each click, while the approve listener is
			// replaced on every bind.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_contact_request, null);
				holder = new ViewHolder();
				
				holder.mName = (TextView)view.findViewById(R.id.name);
				holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.BOLD));
				
				holder.mNameLine = (ViewGroup) view.findViewById(R.id.name_line);
				
				holder.mApprove = (TextView)view.findViewById(R.id.approve);
				holder.mApprove.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.SEMI_BOLD));
				
				holder.mHide = view.findViewById(R.id.hide);
				holder.mHide.setOnClickListener(new SafeOnClickListener() {
					
					@Override
					public void handleOnClick(View v) {
						ContactRequest cr = (ContactRequest)v.getTag();
						onHide(cr);
					}
				});
				
				holder.mImage = (ImageView)view.findViewById(R.id.image);
				
				holder.mIcon = (ImageView)view.findViewById(R.id.unread);
				holder.mTitle = (TextView)view.findViewById(R.id.title);
				holder.mTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			ContactRequest cr;
			boolean isSuggestion = false;
			if (position < mRequests.size()) {
				cr = mRequests.get(position);
			} else {
				isSuggestion = true;
				cr = mSuggestions.get(position - mRequests.size());
			}
			
			holder.mName.setText(cr.getFirstName() + " " + cr.getLastName());
			
			// Requests that are no longer new get a grey background, no unread icon and the
			// "approve" label; new requests and all suggestions get a white background, the icon
			// and a blue name.
			if (!cr.isNew() && !isSuggestion) {
				holder.mTitle.setVisibility(View.GONE);
				view.setBackgroundColor(0xfff1f1f1);
				holder.mIcon.setVisibility(View.GONE);
				holder.mName.setTextColor(getResources().getColor(R.color.text_black));
				holder.mApprove.setText(R.string.approve);
				holder.mApprove.setOnClickListener(new SafeOnClickListener() {
					
					@Override
					public void handleOnClick(View v) {
						ContactRequest cr = (ContactRequest)v.getTag();
						onApprove(v, cr);
					}
				});
			} else {
				// The title acts as a section header on the first suggestion row only; with no
				// requests, that is position 0.
				if (position == mRequests.size()) {
					holder.mTitle.setVisibility(View.VISIBLE);
				} else {
					holder.mTitle.setVisibility(View.GONE);
				}
				view.setBackgroundColor(0xffffffff);
				holder.mIcon.setVisibility(View.VISIBLE);
				holder.mName.setTextColor(getResources().getColor(R.color.text_blue));
				// Suggestions get the add action and requests the approve action, selected by
				// position.
				if (position >= mRequests.size()) {
					holder.mApprove.setText(R.string.add_cap);
					holder.mApprove.setOnClickListener(new SafeOnClickListener() {
						
						@Override
						public void handleOnClick(View v) {
							ContactRequest cr = (ContactRequest)v.getTag();
							onAdd(v, cr);
						}
					});
				} else {
					holder.mApprove.setText(R.string.approve_cap);
					holder.mApprove.setOnClickListener(new SafeOnClickListener() {
						
						@Override
						public void handleOnClick(View v) {
							ContactRequest cr = (ContactRequest)v.getTag();
							onApprove(v, cr);
						}
					});
				}
			}
			
			// Approved rows hide the hide button and swap in the approved or added text. The other
			// branch must restore approve visibility, the hide button and the bold name because
			// recycled views may carry those changes.
			if (cr.isApproved()) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.mNameLine.getLayoutParams();
				lp.gravity = Gravity.CENTER_VERTICAL;
				holder.mNameLine.setLayoutParams(lp);
				
				holder.mHide.setVisibility(View.GONE);
				
				if (position >= mRequests.size()) {
					setAddedText(view, cr);
				} else {
					setApproveText(view, cr);
				}
			} else {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.mNameLine.getLayoutParams();
				lp.gravity = Gravity.TOP;
				holder.mNameLine.setLayoutParams(lp);
				
				holder.mHide.setVisibility(View.VISIBLE);
				holder.mApprove.setVisibility(View.VISIBLE);
				holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.BOLD));
			}
			
			// Tags are reset on every bind so clicks act on the item now shown, not on the one the
			// recycled view first displayed.
			holder.mApprove.setTag(cr);
			holder.mHide.setTag(cr);
			
			// Builds the image URL for this user's id at size 80 and loads it into the row's image
			// view.
			String imageURL = Globals.getInstance().getUserImage(mContext, cr.getObdarexId(), null, 80);
			ImageLoader.with(mContext.getApplicationContext()).load(imageURL).into(holder.mImage);

			return view;
		}
		
	}
	

}

/*
 * Displays a one-to-one conversation with one friend, and sends new text or bubble messages to
 * them. onCreateView resolves the friend's id and name and wires the editor, then starts
 * LoadTalkThread. That thread reads stored talks from the app's talks database, fetches newer ones
 * from the server through GetTalks, merges and sorts them by date, and hands the list to
 * onLoadContentDone. onLoadContentDone builds TalkListAdapter on the first load and replaces its
 * list on later loads. onSend posts a message through SetTalk and, on success, appends a locally
 * built TalkItem to the same adapter, so the send path relies on a load having completed first.
 */
package com.obdarex.ui.fragments.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.MePersonItem;
import com.obdarex.api.data.TalkItem;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.talk.GetTalks;
import com.obdarex.api.methods.talk.SetTalk;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.ProfileFragment;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.obdarex.ui.fragments.contacts.ContactsFragment;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.ui.views.CustomEditText.OnKeyboardHiddenListener;
import com.obdarex.utils.CancelableThread;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation screen, built through newInstance so that its arguments bundle always holds the
 * inbox item.
 */
public class TalkFragment extends BaseFragment {

	/**
	 * Argument keys; the optional ones are present only when newInstance received a non-null
	 * value, so containsKey doubles as a presence test.
	 */
	private static final String ARG_INBOX_ITEM = "inbox_item";
	private static final String ARG_CALLER = "caller";
	private static final String ARG_COMMENT_DETAILS = "comment_details";
	private static final String ARG_CALLER_PARENT = "caller_parent";
	/**
	 * Request code matched in onActivityResult for a returned bubble selection.
	 */
	private static final int REQUEST_BUBBLES = 0;
	
	private ListView mListView;
	private TalkListAdapter mAdapter;
	private boolean mGoBackAfterSend;
	private CustomEditText mEdit;
	private TextView mSend;
	private Handler mHandler;
	/**
	 * Most recent loader; each loadContent call replaces it, and onHiddenChanged cancels whichever
	 * is current.
	 */
	private LoadTalkThread mLoader;
	private InboxItem mInbox;
	private String mFirstName;
	private String mLastName;
	/**
	 * Set only when the inbox item has no friend id and its JSON parses into a profile; otherwise
	 * it stays null.
	 */
	private ObdarexProfile mProfile;
	/**
	 * The friend's id, used for loading talks, sending, the header image and notification
	 * matching.
	 */
	private String mObdarexId;
	private View mProgress;
	
	/**
	 * caller, callerParent and commentDetails are skipped when null, so the fragment can tell "not
	 * supplied" apart from an empty value.
	 */
	public static TalkFragment newInstance(InboxItem inboxItem, String caller, String callerParent, MePersonItem	commentDetails) {
		TalkFragment frag = new TalkFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_INBOX_ITEM, inboxItem);
		if (caller != null)
			args.putString(ARG_CALLER, caller);
		if (callerParent != null)
			args.putString(ARG_CALLER_PARENT, callerParent);
		if (commentDetails != null)
			args.putParcelable(ARG_COMMENT_DETAILS, commentDetails);			
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_talk, container, false);
		FontUtils.setFontForChilds((ViewGroup) view, Font.REGULAR);
		mInbox = getArguments().getParcelable(ARG_INBOX_ITEM);
		mHandler = new Handler();
		// Names and id come from the inbox item first; the block below overrides them only if the
		// id is empty.
		mObdarexId = mInbox.getFriendObdarexId();
		mFirstName = mInbox.getUserFirstName();
		mLastName = mInbox.getUserLastName();
		// Fallback when the inbox item carries no friend id: its toString() is parsed as JSON into
		// a profile. A JSONException leaves the inbox values in place and mProfile null.
		if (StringUtils.isEmpty(mObdarexId))
		{
			try {
				mProfile = new ObdarexProfile(new JSONObject(mInbox.toString()));
				mObdarexId = mProfile.getObdarexId();
				mFirstName = mProfile.getFirstName();
				mLastName = mProfile.getLastName();
			} catch (JSONException e) {
			}
		}
		mProgress = view.findViewById(R.id.loading);
		// initEditor must run before loadContent, because onLoadContentDone later posts focus and
		// keyboard work to mEdit.
		initEditor(view);
		// The first load shows the spinner and hides the conversation container until the data
		// arrives.
		loadContent(view, mObdarexId, true);
		App app = (App) getActivity().getApplication();
		app.trackScreen("TextMessaging");
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Stops the running loader when the fragment is hidden; a later notification for this
		// friend starts a new one.
		if (hidden) {
			if (mLoader != null) {
				mLoader.cancel();
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Clears focus and hides the soft keyboard before back navigation goes ahead.
		mEdit.clearFocus();
		ViewUtils.hideKeyboard(mEdit);
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a successful bubble pick that returned data; any other result is ignored
		// here and passed on to the superclass.
		if (REQUEST_BUBBLES == requestCode && Activity.RESULT_OK == resultCode && data != null) {
			int[] result = data.getIntArrayExtra("result_bubbles");
			if (result != null) {
				// Joins the picked ids with ';', so [3, 7, 12] becomes "3;7;12" and is sent as
				// type 1. An empty array yields "", which onSend ignores.
				StringBuilder content = new StringBuilder();
				for (int i = 0; i < result.length; i++) {
					if (i > 0)
						content.append(";");
					content.append(result[i]);
				}
				onSend(content.toString(), 1);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean shouldUpdateNotificationCounter(final String params) {
		// A missing id, or a notification for another friend, returns true so that the counter is
		// updated as usual.
		if (params == null || mObdarexId == null || !params.equals(mObdarexId))
			return true;
		// A notification for this conversation reloads it silently, without the spinner, and
		// returns false so no counter is bumped for messages already on screen.
		if (getView() == null || mInbox == null)
			return false;
		loadContent(getView(), mObdarexId, false);
		return false;
	}
	
	public void setGoBackAfterSend(boolean back) {
		mGoBackAfterSend = back;
	}
	
	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().showBackButton(true, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				((BaseActivity) getActivity()).onBackPressed();
			}
		});
		getHeader().showNotificationCount(true);
		// String.valueOf plus append keeps null name parts from throwing; they appear as the text
		// "null".
		getHeader().setTitle(new StringBuilder(String.valueOf(mFirstName)).append(" ").append(mLastName).toString(), false);
		// Tapping the friend's picture in the header loads their profile and opens the contact
		// details.
		getHeader().setContactImage(Globals.getInstance().getUserImage(getActivity(), mObdarexId, null, 80),
				new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						loadProfile(mObdarexId);
					}
		});
	}
	
	/**
	 * Shows the activity's progress, calls GetProfile, and on success opens ContactDetailsFragment
	 * with the response. On error the default error dialog offers a retry that repeats this whole
	 * call with the same id.
	 */
	private void loadProfile(final String obdarexId) {
		((MainActivity) getActivitySafe()).showProgress(true);
		GetProfile getProfile = new GetProfile(getActivitySafe(), obdarexId);
		getProfile.setListener(new APIMethodListener() {
			@Override
			public void onPreCall() {
			}
			
			@Override
			public void onPostCall(APIMethod call) {
				((MainActivity) getActivitySafe()).showProgress(false);
				GetProfile gp = (GetProfile) call;
				if (gp.hasError()) {
					showDefaultErrorMessage(new Runnable() {
						@Override
						public void run() {
							loadProfile(obdarexId);
						}
					});
				} else {
					switchToFragment(ContactDetailsFragment.newInstance(gp.getResponse()));
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getProfile.call();
	}
	
	private void initEditor(View view) {
		mSend = (TextView) view.findViewById(R.id.send);
		mSend.setTypeface(FontUtils.getFont(getActivity(), Font.BOLD));
		mSend.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				String text = mEdit.getText().toString();
				// Typed text is sent as type 0; onSend drops an empty string.
				onSend(text, 0);
			}
		});
		// With resize mode the window shrinks above the soft keyboard, so the editor and list stay
		// visible while typing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View bubbles = view.findViewById(R.id.bubbles);
		bubbles.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
			}
		});
		mEdit = (CustomEditText) view.findViewById(R.id.edit);
		// In comment mode the hint changes and the bubble button is disabled and drawn half
		// transparent.
		if (getArguments().containsKey(ARG_COMMENT_DETAILS)) {
			mEdit.setHint(R.string.comment);
			bubbles.setEnabled(false);
			ViewHelper.setAlpha(bubbles, 0.5f);
		}
		mEdit.setTypeface(FontUtils.getFont(getActivity(), Font.REGULAR));
		// Hiding the keyboard from the edit field triggers the activity's back navigation, leaving
		// the screen.
		mEdit.setOnKeyboardHiddenListener(new OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
				((BaseActivity) getActivity()).onBackPressed();
			}
		});
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The send label is grey while the field is empty and blue once it holds text.
				if (s.length() == 0) {
					mSend.setTextColor(0xFF595959);
				} else {
					mSend.setTextColor(getResources().getColor(R.color.text_blue));
				}
			}
		});
	}
	
	/**
	 * type 0 is plain text and type 1 is ';'-joined bubble ids. Input is disabled for the duration
	 * of the call, and the spinner appears only for bubble sends.
	 */
	private void onSend(final String text, final int type) {
		if (!TextUtils.isEmpty(text)) {
			mEdit.clearFocus();
			ViewUtils.hideKeyboard(mEdit);
			enableInput(false);
			if (1 == type) {
				mProgress.setVisibility(View.VISIBLE);
			}
			final MePersonItem comment = (MePersonItem)getArguments().getParcelable(ARG_COMMENT_DETAILS);
			// mAdapter.getLastTalkId() supplies the id of the last listed talk, or "" when the
			// list is empty.
			final SetTalk setTalk = new SetTalk(getActivity(), mObdarexId, mAdapter.getLastTalkId(), text, type, comment);
			setTalk.setListener(new APIMethodListener() {
				@Override
				public void onPreCall() {
				}
				
				@Override
				public void onPostCall(APIMethod call) {
					// Skips all UI work if the fragment lost its activity before the response
					// arrived.
					if (getActivity() != null) {
						mProgress.setVisibility(View.GONE);
						final SetTalk st = (SetTalk) call;
						// On error, input stays disabled and the retry dialog resends the exact
						// text and type stored in the failed SetTalk call.
						if (call.hasError()) {
							showDefaultErrorMessage(new Runnable() {
								@Override
								public void run() {
									onSend(st.getText(), st.getType());
								}
							});
						} else {
							mEdit.setText("");
							enableInput(true);
							// Builds the sent message locally, marked as sent with talkId 0 and
							// the current time, so it shows immediately without waiting for the
							// next load. Any exception while filling the JSON is logged, and
							// whatever was filled up to that point is still used.
							JSONObject json = new JSONObject();
							try {
								json.put("obdarexId", Pref.getPrefString("obdarex_user_id"));
								json.put("talkId", 0);
								json.put("talkContent", st.getText());
								json.put("talkType", st.getType());
								json.put("send", true);
								json.put("talkDate", System.currentTimeMillis());
								json.put("to", comment.getObdarexId());
								// In comment mode the message also carries a reference block whose
								// title is the person's first name followed by " got you as" and
								// whose description is their summary.
								if (getArguments().containsKey(ARG_COMMENT_DETAILS)) {
									MePersonItem commentDetails = (MePersonItem) getArguments().getParcelable(ARG_COMMENT_DETAILS);
									JSONObject commentJsonDetails = new JSONObject();
									commentJsonDetails.put("title", new StringBuilder(String.valueOf(commentDetails.getFirstName())).append(" got you as").toString());
									commentJsonDetails.put("description", commentDetails.getSummary());
									json.put("reference", commentJsonDetails);
								}
							} catch (Exception e) {
								Logger.l(e);
							}
							final TalkItem talkItem = new TalkItem(json);
							mAdapter.add(talkItem);
							// After a one-second pause the new item is handed to the previous
							// screen and back navigation runs. The getActivity check skips this if
							// the fragment is already detached.
							if (mGoBackAfterSend) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											setResumeFragmentData(talkItem);
											((BaseActivity) getActivity()).onBackPressed();
										}
									}
								}, 1000);
							}
						}
					}
				}
				
				@Override
				public void onCancelled() {
				}
			});
			setTalk.call();
		}
	}
	
	private void backToCaller() {
		// Expects ARG_CALLER to hold a fragment class name. Unmatched names fall back to
		// ObdarexFragment without the back animation.
		String caller = getArguments().getString(ARG_CALLER);
		if (caller.equals(ContactsFragment.class.getName())) {
			switchToFragment(ContactsFragment.newInstance(), R.anim.slide_in_back, R.anim.slide_out_back);
		} else if (caller.equals(InboxFragment.class.getName())) {
			switchToFragment(InboxFragment.newInstance(), R.anim.slide_in_back, R.anim.slide_out_back);
		} else if (caller.equals(ProfileFragment.class.getName())) {
			getArguments().getString(ARG_CALLER_PARENT);
			ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(mProfile);
			switchToFragment(fragment, R.anim.slide_in_back, R.anim.slide_out_back);
		} else if (caller.equals(MeFragment.class.getName())) {
			switchToFragment(MeFragment.newInstance(1), R.anim.slide_in_back, R.anim.slide_out_back);
		} else {
			switchToFragment(ObdarexFragment.newInstance());
		}
	}
	
	/**
	 * Disables or enables the editor and the send label together; send is drawn at half opacity
	 * while disabled.
	 */
	private void enableInput(boolean enable) {
		mEdit.setEnabled(enable);
		mSend.setEnabled(enable);
		ViewUtils.setAlpha(mSend, enable ? 1f : 0.5f);
	}
	
	/**
	 * showProgress hides the container behind the spinner; silent reloads keep the current list
	 * visible while the new loader runs.
	 */
	private void loadContent(View view, String friendObdarexId, boolean showProgress) {
		if (showProgress) {
			view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			view.findViewById(R.id.container).setVisibility(View.GONE);
		}
		mLoader = new LoadTalkThread(view.getContext(), friendObdarexId);
		mLoader.start();
	}
	
	/**
	 * The first call creates the adapter around the loader's own list, so later add() calls append
	 * to that same list. Later calls swap in the new list.
	 */
	private void onLoadContentDone(View view, ArrayList<TalkItem> items) {
		view.findViewById(R.id.loading).setVisibility(View.GONE);
		view.findViewById(R.id.container).setVisibility(View.VISIBLE);
		if (mAdapter == null) {
			mListView = (ListView) view.findViewById(R.id.list);
			mListView.setVisibility(View.VISIBLE);
			// Always-scroll transcript mode keeps the list pinned to the bottom as items are
			// added.
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			mAdapter = new TalkListAdapter(view.getContext(), items);
			mListView.setAdapter(mAdapter);
			// After a 200 ms delay the last row is selected so the newest message is in view; this
			// is skipped when the list is empty.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mAdapter.getCount() > 0)
						mListView.setSelection(mAdapter.getCount() - 1);
				}
			}, 200);
		} else {
			mAdapter.update(items);
		}
		// Opens the keyboard for an empty conversation, or when the friend was resolved from the
		// parsed profile.
		if (items.isEmpty() || mProfile != null) {
			mEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					mEdit.requestFocus();
					ViewUtils.showKeyboard(mEdit);
				}
			}, 100);
		}
	}
	
	/**
	 * Adapter over the fragment's talk list; rows read mFirstName and the resources of the
	 * enclosing fragment.
	 */
	private class TalkListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<TalkItem> mItems;
		
		public TalkListAdapter(Context ctx, ArrayList<TalkItem> items) {
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
			mItems = items;
		}
		
		/**
		 * A null list is ignored, so the current rows stay as they are.
		 */
		public void update(ArrayList<TalkItem> items) {
			if (items != null) {
				mItems = items;
				notifyDataSetChanged();
			}
		}
		
		public void add(TalkItem item) {
			mItems.add(item);
			notifyDataSetChanged();
		}
		
		/**
		 * Returns "" for an empty list, otherwise the id of the last item in the current order,
		 * which is date order after a load plus any appended sends.
		 */
		public String getLastTalkId() {
			if (mItems.isEmpty())
				return "";
			else {
				return mItems.get(mItems.size() - 1).getTalkId();
			}
		}
		
		/**
		 * Scans from the end for the newest received (not sent) talk and returns null if there is
		 * none.
		 */
		public TalkItem getLastTalkText() {
			if (mItems.isEmpty())
				return null;
			else {
				for (int i = mItems.size() - 1; i >= 0; i--)
					if (!mItems.get(i).isSent()) {
						return mItems.get(i);
					}
				return null;
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Uses the position as the id, so ids are not stable across updates.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder;
			// Views and typefaces are set up once per inflated row and cached in a ViewHolder tag;
			// recycled rows reuse them, so every branch below must reset each field it touches.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_talk, null);
				holder = new ViewHolder();
				holder.mName = (TextView) view.findViewById(R.id.name);
				holder.mName.setTypeface(FontUtils.getFont(mContext, Font.BOLD));
				holder.mDate = (TextView) view.findViewById(R.id.date);
				holder.mDate.setTypeface(FontUtils.getFont(mContext, Font.SEMI_BOLD));
				holder.mText = (TextView) view.findViewById(R.id.text);
				holder.mText.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
				holder.mRefContent = view.findViewById(R.id.ref_content);
				holder.mRefContentTitle = (TextView) holder.mRefContent.findViewById(R.id.ref_content_title);
				holder.mRefContentTitle.setTypeface(FontUtils.getFont(mContext, Font.BOLD));
				holder.mRefContentText = (TextView) holder.mRefContent.findViewById(R.id.ref_content_text);
				holder.mRefContentText.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
				holder.mRefContentBubble = (TextView) holder.mRefContent.findViewById(R.id.ref_content_bubble);
				holder.mRefContentBubble.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			TalkItem item = mItems.get(i);
			if (item.isSent()) {
				holder.mName.setText(R.string.me);
				holder.mName.setTextColor(getResources().getColor(R.color.text_blue));
			} else {
				holder.mName.setText(mFirstName);
				holder.mName.setTextColor(getResources().getColor(R.color.text_black));
			}
			holder.mDate.setText(StringUtils.getMessageDateString(getActivity(), item.getTalkDate()));
			// A non-zero type is shown as bubbles in blue; type 0 is shown as plain text in black.
			if (item.getTalkType() != 0) {
				// non-text talks carry ';'-separated bubble ids
				String[] idsStrings = item.getTalkContent().split(";");
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// A piece that fails to parse is logged and skipped, so "3;x;7" gives [3, 7].
				for (int j = 0; j < idsStrings.length; j++) {
					try {
						ids.add(Integer.parseInt(idsStrings[j]));
					} catch (Exception e) {
						Logger.l(e);
					}
				}
				int[] idsArray = new int[ids.size()];
				for (int j = 0; j < ids.size(); j++) {
					idsArray[j] = ids.get(j);
				}
				holder.mText.setText(StringUtils.buildSpannableBubbleString(getActivity(), idsArray));
				holder.mText.setTextColor(getResources().getColor(R.color.text_blue));
			} else {
				holder.mText.setText(item.getTalkContent());
				holder.mText.setTextColor(getResources().getColor(R.color.text_black));
			}
			// Reference rows indent the text by 10dp and show the bubble line only when the
			// reference has bubbles. Rows without a reference reset the padding, because the view
			// may be recycled.
			if (item.hasReference()) {
				holder.mRefContent.setVisibility(View.VISIBLE);
				holder.mRefContentTitle.setText(item.getRefTitle());
				holder.mRefContentText.setText(item.getRefText());
				holder.mText.setPadding(ViewUtils.dipToPixels(mContext, 10), 0, 0, 0);
				int[] bubbles = item.getRefBubbles();
				if (bubbles == null) {
					holder.mRefContentBubble.setVisibility(View.GONE);
				} else {
					holder.mRefContentBubble.setVisibility(View.VISIBLE);
					holder.mRefContentBubble.setText(StringUtils.buildSpannableBubbleString(mContext, bubbles));
				}
			} else {
				holder.mRefContent.setVisibility(View.GONE);
				holder.mText.setPadding(0, 0, 0, 0);
			}
			return view;
		}
		
		private class ViewHolder {
			TextView mName;
			TextView mDate;
			TextView mText;
			View mRefContent;
			TextView mRefContentTitle;
			TextView mRefContentText;
			TextView mRefContentBubble;
		}
		
	}
	
	/**
	 * Loads one friend's conversation: database read on this thread, then a server fetch and merge
	 * back on the Handler's thread.
	 */
	public class LoadTalkThread extends CancelableThread {
		
		private Context mContext;
		private Handler mHandler;
		private ArrayList<TalkItem> mTalkItems;
		private String mFriendObdarexId;
		
		public LoadTalkThread(Context context, String friendObdarexId) {
			mContext = context;
			mFriendObdarexId = friendObdarexId;
			// Created in the constructor, so the Handler binds to the thread that builds the
			// loader, and run() hands its database result back to that thread.
			mHandler = new Handler();
		}

		@Override
		public void run() {
			
			// Blocking database read, kept off the creating thread.
			mTalkItems = ((App) mContext.getApplicationContext()).getTalksDB().getTalks(mFriendObdarexId);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateTalksItems();
				}
			});
		}
		
		private void updateTalksItems() {
			TalkItem lastTalk = null;
			if (!mTalkItems.isEmpty()) {
				// Picks the first received (not sent) talk in database order as the reference
				// point for GetTalks; it stays null when every talk was sent or the list is empty.
				for (int i = 0; lastTalk == null && i < mTalkItems.size(); i++) {
					TalkItem ti = mTalkItems.get(i);
					if (!ti.isSent())
						lastTalk = ti;
				}
			}
			GetTalks getTalks = new GetTalks(mContext, mFriendObdarexId, lastTalk, false);
			getTalks.setListener(new APIMethodListener() {
				@Override
				public void onPreCall() {
				}
				
				@Override
				public void onPostCall(APIMethod call) {
					GetTalks getTalks = (GetTalks) call;
					ArrayList<TalkItem> items = getTalks.getResult();
					// New items are saved to the DB, each replacing the listed one with its talkId,
					// then the whole list is sorted ascending by date.
					if (!items.isEmpty()) {
						((App) mContext.getApplicationContext()).getTalksDB().insertTalks(mFriendObdarexId, items);
						// Example: stored [a@1, b@3] and fetched [b'@4, c@2]. b is removed and b'
						// appended, then c appended, giving [a, b', c], which the sort turns into
						// [a@1, c@2, b'@4].
						for (TalkItem item : items) {
							for (int i = 0; i < mTalkItems.size(); i++) {
								if (mTalkItems.get(i).getTalkId().equals(item.getTalkId())) {
									mTalkItems.remove(i);
									break;
								}
							}
							mTalkItems.add(item);
						}
					}
					// Compares the dates explicitly instead of subtracting them, so large long
					// gaps cannot produce a wrong sign. Collections.sort is stable, so talks with
					// equal dates keep their merged order.
					Collections.sort(mTalkItems, new Comparator<TalkItem>() {
						@Override
						public int compare(TalkItem c1, TalkItem c2) {
							long c1Date = c1.getTalkDate();
							long c2Date = c2.getTalkDate();
							return c1Date > c2Date ? 1 : c1Date < c2Date ? -1 : 0;
						}
					});
					// Skips the UI update when the fragment no longer has a view; the merged items
					// were already saved to the database.
					if (getView() != null)
						onLoadContentDone(getView(), mTalkItems);
				}
				
				@Override
				public void onCancelled() {
				}
			});
			getTalks.call();
		}
		
	}
	
}

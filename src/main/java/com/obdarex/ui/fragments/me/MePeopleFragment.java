/*
 * Shows, as a two-column grid of cards, the people who left feedback for the current user, loaded
 * page by page through GetMePerson, and manages an expandable detail panel for one person at a
 * time. onCreateView starts the first page request, measures a mockup detail panel, and stretches
 * the content area until results arrive. loadMorePeople fetches later pages and appends their
 * cards after the existing ones. Opening a card's panel runs GridLineOpenAnim, then
 * onFeedbackLoaded and initExtraDataHeader fill it and pick a header from the person's action
 * code. Collapsing runs GridLineCloseAnim and clears the expanded-state fields, which the detail
 * methods share.
 */
package com.obdarex.ui.fragments.me;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.Me;
import com.obdarex.api.data.MePerson;
import com.obdarex.api.data.MePersonItem;
import com.obdarex.api.data.PersonFeedback;
import com.obdarex.api.data.TalkItem;
import com.obdarex.api.methods.obdarex.AddObdarexCard;
import com.obdarex.api.methods.user.GetMePerson;
import com.obdarex.api.methods.user.SetFriendshipStatus;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.ui.views.ScrollViewPlus;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MePeopleFragment extends Fragment {

	private static final String ARG_ME = "me";
	/**
	 * Every card inflated so far, across all pages, in display order; each view's tag is its
	 * MePersonItem, which refreshItem reads to find a card by person id.
	 */
	private ArrayList<View> mCells;
	/**
	 * Id of the person whose panel is open, or null when none is; onFeedbackLoaded compares
	 * against it to drop results for a panel that has since been collapsed.
	 */
	private String mCurrExpendedObdarexId;
	/**
	 * The open panel's extra_details view; non-null exactly while a panel counts as expanded,
	 * which onBackPressed relies on.
	 */
	private View mCurrExpendedExtra;
	private MePersonItem mCurrExpendedPerson;
	/**
	 * Pixel height of the mockup detail panel, captured once after the first layout pass in
	 * onCreateView.
	 */
	private int mExtraDataHeight;
	private boolean mHasMorePeople;
	/**
	 * Index of the last page received: -1 before the first page, 0 after it, then one more for
	 * each non-empty later page.
	 */
	private int mLastPageReceived;
	/**
	 * Progress indicator for paging; while VISIBLE it also marks a request as in flight, so
	 * loadMorePeople won't start a second one.
	 */
	private View mMoreProgress;
	/**
	 * True while a panel animation runs; onBackPressed won't start a collapse during one.
	 */
	private boolean mAnimating;
	/**
	 * Activity handed in through setActivity; getActivitySafe prefers it over getActivity(), which
	 * returns null while the fragment is detached.
	 */
	private Activity mActivity;
	private ScrollViewPlus.OnScrollViewListener mOnScrollViewListener;

	/**
	 * Creates the fragment with the given Me stored as a parcelable argument under ARG_ME.
	 */
	public static MePeopleFragment newInstance(Me me) {
		MePeopleFragment fragment = new MePeopleFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_ME, me);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_me_people, container, false);

		// Reset paging state on every view creation so a recreated view starts again from the
		// first page.
		mHasMorePeople = true;
		mLastPageReceived = -1;

		loadPeople(view);

		// Init the extra data
		View mockupExtraDetails = view.findViewById(R.id.mockup_grid_line)
				.findViewById(R.id.extra_details);
		// The mockup panel must be VISIBLE to get a real height; once it is measured, its parent
		// line is hidden so the mockup never stays on screen.
		mockupExtraDetails.setVisibility(View.VISIBLE);
		mockupExtraDetails.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewOnGlobalLayoutListener(mockupExtraDetails) {
					@Override
					public void onGlobalLayout() {
						super.onGlobalLayout();

						mExtraDataHeight = getInflatedView().getHeight();
						Logger.l("mExtraDataHeight=" + mExtraDataHeight);
						((View) getInflatedView().getParent())
								.setVisibility(View.GONE);
					}
				});

		initMoreButton(view);

		// Tracker
		((App) getActivitySafe().getApplication()).trackScreen("MeAllFeedbacks");

		// One-shot listener: it removes itself, then makes the content twice the fragment's
		// height, e.g. 800 px becomes 1600 px, until inflatePeople resets it to WRAP_CONTENT.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener can fire after the view is gone, when getView() returns
						// null; that case is skipped.
						if (getView() != null) {
							getView().getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							int height = getView().getHeight();

							View content = getView().findViewById(R.id.content);
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content
									.getLayoutParams();
							lp.height = height * 2;
							content.setLayoutParams(lp);
						}
					}
				});

		return view;
	}

	/**
	 * Needs onCreateView to have run first, since mMoreProgress is set there. Does nothing once
	 * the server has signalled no more pages, or while a request is in flight.
	 */
	public void loadMorePeople() {
		if (mHasMorePeople && mMoreProgress.getVisibility() != View.VISIBLE) {
			mMoreProgress.setVisibility(View.VISIBLE);
			getMorePeople();
		}
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Prefers the activity set through setActivity, falling back to the attached one.
	 */
	public Activity getActivitySafe() {
		return mActivity != null ? mActivity : getActivity();
	}

	/**
	 * Returns true while a panel is expanded, so the back press is consumed even during an
	 * animation, when no collapse starts; returns false otherwise so the caller can handle back
	 * normally.
	 */
	public boolean onBackPressed() {
		boolean ret = false;
		if (mCurrExpendedExtra != null) {
			ret = true;
			if (!mAnimating) {
				collapseExtraData();
			}
		}
		return ret;
	}

	public void setOnScrollViewListener(ScrollViewPlus.OnScrollViewListener l) {
		mOnScrollViewListener = l;
	}

	/**
	 * Matches cards by the talk's recipient id against each card's person id and updates the first
	 * match, then stops. Shows the talk text as the card's comment in the replied style and swaps
	 * the comment's click handler for an empty one.
	 */
	public void refreshItem(TalkItem talkItem) {
		String refreshItemId = talkItem.getTo();
		String text = talkItem.getTalkContent();

		for (int i = 0; i < mCells.size(); i++) {
			View v = mCells.get(i);

			MePersonItem item = (MePersonItem) v.getTag();

			if (refreshItemId.equals(item.getObdarexId())) {
				TextView comment = (TextView) v.findViewById(R.id.comment);

				item.setComment(text);
				comment.setTypeface(FontUtils.getFont(getActivitySafe(),
						FontUtils.Font.REGULAR));
				comment.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.me_reply_on, 0, 0, 0);
				comment.setText(item.getComment());

				comment.setOnClickListener(new SafeOnClickListener() {

					@Override
					public void handleOnClick(View arg0) {

					}
				});
				break;
			}
		}
	}

	/**
	 * Requests page 0 with a loading indicator shown. An error stops all paging; success records
	 * page 0 and builds the grid, or the empty state if the page has no items.
	 */
	private void loadPeople(View view) {
		view.findViewById(R.id.people_loading).setVisibility(View.VISIBLE);

		GetMePerson getMePerson = new GetMePerson(getActivitySafe(), 0);
		getMePerson.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				// The response can arrive after the view is destroyed; then nothing is touched.
				if (getView() != null) {
					getView().findViewById(R.id.people_loading).setVisibility(
							View.GONE);

					GetMePerson getMe = ((GetMePerson) method);

					if (getMe.hasError()) {
						mHasMorePeople = false;
					} else {
						mLastPageReceived = 0;

						inflatePeople(getView(), getMe.getResult());
					}
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getMePerson.call();
	}

	/**
	 * Requests the page after mLastPageReceived, e.g. page 1 after the first load. An error, a
	 * null result or an empty item array ends paging for good; otherwise the page counter advances
	 * and the cards are appended.
	 */
	private void getMorePeople() {
		GetMePerson getMePerson = new GetMePerson(getActivitySafe(),
				mLastPageReceived + 1);
		getMePerson.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (getView() != null) {
					// Hiding the indicator lets loadMorePeople start another request.
					mMoreProgress.setVisibility(View.INVISIBLE);

					GetMePerson getMe = (GetMePerson) method;

					if (getMe.hasError()) {
						mHasMorePeople = false;
					} else {
						MePerson newContent = getMe.getResult();

						if (newContent == null || newContent.getItems() == null
								|| newContent.getItems().length == 0) {
							mHasMorePeople = false;
						} else {
							mLastPageReceived++;

							addPeopleToGrid(getView(), newContent.getItems());
						}
					}
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getMePerson.call();
	}

	private void initMoreButton(View view) {
		mMoreProgress = view.findViewById(R.id.more_progress);
		mMoreProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Chooses between the "no feedbacks" state and the grid. In the grid case it restores the
	 * content height to WRAP_CONTENT, undoing the doubled height from onCreateView, and starts a
	 * fresh mCells list before adding the first cards.
	 */
	private void inflatePeople(View view, MePerson mePerson) {
		if (mePerson.getItems().length == 0) {
			view.findViewById(R.id.no_feedbacks).setVisibility(View.VISIBLE);
			view.findViewById(R.id.content).setVisibility(View.GONE);
			view.findViewById(R.id.mockup_grid_line).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.no_feedbacks).setVisibility(View.GONE);
			view.findViewById(R.id.content).setVisibility(View.VISIBLE);
			view.findViewById(R.id.mockup_grid_line).setVisibility(View.VISIBLE);

			View content = getView().findViewById(R.id.content);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content
					.getLayoutParams();
			lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			content.setLayoutParams(lp);

			mCells = new ArrayList<View>();

			addPeopleToGrid(view, mePerson.getItems());
		}
	}

	/**
	 * Inflates one card per item and deals the cards alternately into the left and right columns.
	 * Each call restarts at the left column: a page of 3 goes left, right, left, and the next
	 * page's first card also goes left. Needs mCells to exist already, which inflatePeople
	 * ensures.
	 */
	private void addPeopleToGrid(View view, MePersonItem[] items) {
		LinearLayout[] containers = {
				(LinearLayout) view.findViewById(R.id.people_left),
				(LinearLayout) view.findViewById(R.id.people_right) };
		int currContainer = 0;

		LayoutInflater inflater = LayoutInflater.from(getActivitySafe());

		for (MePersonItem item : items) {
			View itemView = inflater.inflate(R.layout.grid_item_me_people,
					null);
			// The item is stored as a tag on the card, the image and the comment so each click
			// handler and refreshItem can recover it from the view alone.
			itemView.setTag(item);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A fixed 10 dp gap above every card, converted to pixels for the current screen
			// density.
			lp.topMargin = ViewUtils.dipToPixels(getActivitySafe(), 10);

			itemView.setLayoutParams(lp);

			// Image
			ImageView image = (ImageView) itemView.findViewById(R.id.image);

			image.setTag(item);

			image.setOnClickListener(new SafeOnClickListener() {

				@Override
				public void handleOnClick(View arg0) {
					MePersonItem item = (MePersonItem) arg0.getTag();

					((MainActivity) getActivitySafe()).loadProfile(
							item.getObdarexId(), MeFragment.class.getName());
				}
			});

			// Asks for a 200-pixel avatar URL for the person; if loading fails, the empty_contact
			// drawable is shown instead.
			String imageURL = Globals.getInstance().getUserImage(
					getActivitySafe(), item.getObdarexId(), null, 200);

			Logger.l("image: " + imageURL);

			ImageLoader.with(getActivitySafe()).load(imageURL)
					.error(R.drawable.empty_contact).into(image);

			// Title
			TextView title = (TextView) itemView.findViewById(R.id.title);

			title.setTypeface(FontUtils.getFont(getActivitySafe(),
					FontUtils.Font.BOLD));
			title.setText(String.format(getString(R.string.x_thought_you_are),
					item.getFirstName()));

			// Message
			TextView message = (TextView) itemView.findViewById(R.id.message);

			message.setTypeface(FontUtils.getFont(getActivitySafe(),
					FontUtils.Font.REGULAR));
			message.setText(item.getSummary());

			// Bubbles
			TextView bubbles = (TextView) itemView.findViewById(R.id.bubbles);

			// The bubbles line is shown only when the item reports bubbles, and is collapsed
			// otherwise so it takes no space.
			if (item.hasBubbles()) {
				bubbles.setVisibility(View.VISIBLE);

				bubbles.setText(StringUtils.buildSpannableBubbleString(
						getActivitySafe(), item.getBubbleFeedbacks()));
			} else {
				bubbles.setVisibility(View.GONE);
			}

			// Comment
			TextView comment = (TextView) itemView.findViewById(R.id.comment);

			comment.setTag(item);

			comment.setTypeface(FontUtils.getFont(getActivitySafe(),
					FontUtils.Font.SEMI_BOLD));
			// With no comment yet, tapping the comment opens a talk screen aimed at this person.
			// With a comment, it is shown in the replied style with no click handler set here.
			if (StringUtils.isEmpty(item.getComment())) {
				comment.setOnClickListener(new SafeOnClickListener() {

					@Override
					public void handleOnClick(View arg0) {
						MePersonItem item = (MePersonItem) arg0.getTag();

						try {
							// Builds the talk's inbox entry by parsing item.toString() as JSON; if
							// that fails, the exception is swallowed and the tap does nothing.
							InboxItem inbox = new InboxItem(new JSONObject(
									item.toString()));

							TalkFragment fragment = TalkFragment
									.newInstance(inbox,
											MeFragment.class.getName(), null,
											item);
							// Marks the talk screen to go back after a send.
							fragment.setGoBackAfterSend(true);

							((MainActivity) getActivitySafe())
									.switchFragment(fragment);
						} catch (JSONException e) {
						}
					}
				});
			} else {
				comment.setTypeface(FontUtils.getFont(getActivitySafe(),
						FontUtils.Font.REGULAR));
				comment.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.me_reply_on, 0, 0, 0);
				comment.setText(item.getComment());
			}

			// Add to container
			mCells.add(itemView);
			containers[currContainer].addView(itemView);
			// Pre-increment, then wrap: with two columns the index runs 0, 1, 0, 1.
			currContainer = ++currContainer % containers.length;
		}
	}

	/**
	 * Called by GridLineCloseAnim at the end of its run; it releases the animation lock.
	 */
	private void onGridLineClosed(View line) {
		mAnimating = false;
	}

	/**
	 * Runs when the open animation ends: it records the real panel as the expanded one and fills
	 * it. With no feedback cached, it first shows a spinner over hidden content and the empty
	 * header.
	 */
	private void onGridLineOpened(View line) {
		mAnimating = false;

		// Expend extra view
		mCurrExpendedExtra = line.findViewById(R.id.extra_details);
		mCurrExpendedExtra.setVisibility(View.VISIBLE);

		PersonFeedback feedback = mCurrExpendedPerson.getPersonFeedback();

		if (feedback == null) {
			mCurrExpendedExtra.findViewById(R.id.extra_content).setVisibility(
					View.INVISIBLE);
			mCurrExpendedExtra.findViewById(R.id.extra_content_progress)
					.setVisibility(View.VISIBLE);

			mCurrExpendedExtra.findViewById(R.id.header_empty).setVisibility(
					View.VISIBLE);
			mCurrExpendedExtra.findViewById(R.id.buttons_header).setVisibility(
					View.GONE);
			mCurrExpendedExtra.findViewById(R.id.add_contact_header)
					.setVisibility(View.GONE);

			onFeedbackLoaded(mCurrExpendedObdarexId, feedback);
		} else {
			onFeedbackLoaded(mCurrExpendedObdarexId, feedback);
		}
	}

	private class GridLineOpenAnim extends Animation {

		private int mDestHeight;
		private View mLine;
		private View mAnimView;
		private View mRealView;

		public GridLineOpenAnim(View line, int destHeight) {
			mLine = line;
			mAnimView = line.findViewById(R.id.extra_details_anim_view);
			mAnimView.setVisibility(View.VISIBLE);
			mRealView = line.findViewById(R.id.extra_details);
			mRealView.setVisibility(View.GONE);
			mDestHeight = destHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mAnimView.getLayoutParams();
			lp.height = (int) (mDestHeight * interpolatedTime);
			mAnimView.setLayoutParams(lp);

			// The swap and callback happen only on the frame whose interpolated time is exactly 1.
			if (1 == interpolatedTime) {
				mAnimView.setVisibility(View.GONE);
				mRealView.setVisibility(View.VISIBLE);

				onGridLineOpened(mLine);
			}
		}
	}

	private class GridLineCloseAnim extends Animation {

		private int mDestHeight;
		private View mLine;
		private View mAnimView;
		private View mRealView;

		public GridLineCloseAnim(View line) {
			mLine = line;
			mRealView = line.findViewById(R.id.extra_details);
			// Must be read before the view goes GONE, since a gone view doesn't keep a laid-out
			// height.
			mDestHeight = mRealView.getHeight();
			mRealView.setVisibility(View.GONE);
			mAnimView = line.findViewById(R.id.extra_details_anim_view);
			mAnimView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mAnimView.getLayoutParams();
			lp.height = (int) (mDestHeight * (1 - interpolatedTime));
			mAnimView.setLayoutParams(lp);

			if (1 == interpolatedTime) {
				mAnimView.setVisibility(View.GONE);

				onGridLineClosed(mLine);
			}
		}
	}

	/**
	 * Clears both expanded-state fields right away, before the animation ends, so late feedback
	 * results are ignored and onBackPressed no longer reports a panel as open.
	 */
	private void collapseExtraData() {
		mCurrExpendedObdarexId = null;

		// The panel's parent is the grid line that gets animated.
		View line = (View) mCurrExpendedExtra.getParent();

		GridLineCloseAnim anim = new GridLineCloseAnim(line);
		anim.setInterpolator(getActivitySafe(),
				android.R.anim.decelerate_interpolator);
		anim.setDuration(400);
		line.startAnimation(anim);

		mCurrExpendedExtra = null;
	}

	private void scrollBy(int delta) {
	}

	/**
	 * Fills the open panel from the feedback, but only if it still belongs to the expanded person;
	 * otherwise the call does nothing. The dash separator shows only when both a summary and
	 * bubbles exist. E.g. an empty summary with bubbles leaves the dash gone from the summary
	 * branch, and a summary without bubbles hides it in the else branch.
	 */
	private void onFeedbackLoaded(String obdarexId, PersonFeedback feedback) {
		if (mCurrExpendedObdarexId != null
				&& mCurrExpendedObdarexId.equals(obdarexId)) {
			// Stamps the id onto the feedback so the header buttons can later read it from their
			// tags.
			feedback.setObdarexId(obdarexId);

			mCurrExpendedExtra.findViewById(R.id.extra_content).setVisibility(
					View.VISIBLE);
			mCurrExpendedExtra.findViewById(R.id.extra_content_progress)
					.setVisibility(View.INVISIBLE);

			// Summary
			TextView thoughtTitle = (TextView) mCurrExpendedExtra
					.findViewById(R.id.x_thought_you_are);
			TextView thoughtValue = (TextView) mCurrExpendedExtra
					.findViewById(R.id.x_thought_you_are_value);

			String summary = feedback.getSummary();

			// An empty summary hides both the summary title and value.
			if (StringUtils.isEmpty(summary)) {
				thoughtTitle.setVisibility(View.GONE);
				thoughtValue.setVisibility(View.GONE);

				mCurrExpendedExtra.findViewById(R.id.dash).setVisibility(
						View.GONE);
			} else {
				thoughtTitle.setTypeface(FontUtils.getFont(getActivitySafe(),
						FontUtils.Font.BOLD));
				thoughtTitle.setText(String.format(
						getString(R.string.x_thought_you_are),
						feedback.getFirstName()));

				thoughtValue.setTypeface(FontUtils.getFont(getActivitySafe(),
						FontUtils.Font.REGULAR));
				thoughtValue.setText(summary);
			}

			// Bubbles
			int[] bubbles = feedback.getBubbleFeedbacks();
			if (bubbles != null && bubbles.length > 0) {
				if (!StringUtils.isEmpty(summary)) {
					mCurrExpendedExtra.findViewById(R.id.dash).setVisibility(
							View.VISIBLE);
				}

				TextView bubbledTitle = (TextView) mCurrExpendedExtra
						.findViewById(R.id.x_bubbled_you_are);
				bubbledTitle.setVisibility(View.VISIBLE);
				bubbledTitle.setTypeface(FontUtils.getFont(getActivitySafe(),
						FontUtils.Font.BOLD));
				bubbledTitle.setText(String.format(
						getString(R.string.x_bubbled_you_as),
						feedback.getFirstName()));

				TextView bubbledValue = (TextView) mCurrExpendedExtra
						.findViewById(R.id.x_bubbled_you_are_value);
				bubbledValue.setVisibility(View.VISIBLE);
				bubbledValue.setText(StringUtils.buildSpannableBubbleString(
						getActivitySafe(),
						bubbles));
			} else {
				mCurrExpendedExtra.findViewById(R.id.dash).setVisibility(
						View.GONE);
				mCurrExpendedExtra.findViewById(R.id.x_bubbled_you_are)
						.setVisibility(View.GONE);
				mCurrExpendedExtra.findViewById(R.id.x_bubbled_you_are_value)
						.setVisibility(View.GONE);
			}

			// The header is chosen last, after the body content is set.
			initExtraDataHeader(feedback);
		}
	}

	/**
	 * Swaps the empty header for one chosen by the feedback's person action code. Codes 0 and 5
	 * show the buttons header; 1 to 4 show the add-contact header with different prompts and
	 * buttons. Any other code leaves both headers as they were.
	 */
	private void initExtraDataHeader(PersonFeedback feedback) {
		mCurrExpendedExtra.findViewById(R.id.header_empty).setVisibility(
				View.GONE);

		View buttonsHeader = mCurrExpendedExtra.findViewById(R.id.buttons_header);
		View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);

		int status = feedback.getPersonAction();

		switch (status) {
		case 0:
			buttonsHeader.setVisibility(View.VISIBLE);
			addContactHeader.setVisibility(View.GONE);

			// Only the contact button stays enabled
			initConnectedStatusHeader(buttonsHeader, feedback);

			// Disable bubble & chat
			View btnBubble = buttonsHeader.findViewById(R.id.btn_bubble);
			btnBubble.setEnabled(false);
			ViewHelper.setAlpha(btnBubble, 0.5f);

			View btnChat = buttonsHeader.findViewById(R.id.btn_chat);
			btnChat.setEnabled(false);
			ViewHelper.setAlpha(btnChat, 0.5f);
			break;
		case 2:
			buttonsHeader.setVisibility(View.GONE);
			addContactHeader.setVisibility(View.VISIBLE);

			initStatusAddContact(addContactHeader, feedback);
			break;
		case 5:
			buttonsHeader.setVisibility(View.VISIBLE);
			addContactHeader.setVisibility(View.GONE);

			initConnectedStatusHeader(buttonsHeader, feedback);
			break;
		case 1:
			buttonsHeader.setVisibility(View.GONE);
			addContactHeader.setVisibility(View.VISIBLE);

			initStatusReqPending(addContactHeader, feedback);
			break;
		case 3:
			buttonsHeader.setVisibility(View.GONE);
			addContactHeader.setVisibility(View.VISIBLE);

			initStatusAcceptContact(addContactHeader, feedback);
			break;
		case 4:
			buttonsHeader.setVisibility(View.GONE);
			addContactHeader.setVisibility(View.VISIBLE);

			initStatusAddToPack(addContactHeader, feedback);
			break;
		}
	}

	/**
	 * Replaces the prompt with a final message and hides both action buttons and their dividers,
	 * so each choice can be made once per panel fill.
	 */
	private void initStatusHeaderText(View header, String string) {
		TextView text = (TextView) header.findViewById(R.id.add_x_as_your_contact);
		text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		text.setText(string);

		header.findViewById(R.id.btn_v).setVisibility(View.GONE);
		header.findViewById(R.id.btn_x).setVisibility(View.GONE);

		header.findViewById(R.id.btn_v_div).setVisibility(View.GONE);
		header.findViewById(R.id.btn_x_div).setVisibility(View.GONE);
	}

	/**
	 * Shows the pending-request text and hides both buttons; unlike initStatusHeaderText, it
	 * leaves the dividers as they are.
	 */
	private void initStatusReqPending(View header, PersonFeedback feedback) {
		TextView text = (TextView) header.findViewById(R.id.add_x_as_your_contact);
		text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		text.setText(String.format(getString(R.string.me_contact_request_pending),
				feedback.getFirstName()));

		header.findViewById(R.id.btn_v).setVisibility(View.GONE);
		header.findViewById(R.id.btn_x).setVisibility(View.GONE);
	}

	/**
	 * Offers the person's card for the pack. Accepting updates the text first, then sets the
	 * cached action to 5 before calling the server, so a later refill of this panel takes the
	 * buttons header. Declining only changes the text.
	 */
	private void initStatusAddToPack(View header, PersonFeedback feedback) {
		TextView text = (TextView) header.findViewById(R.id.add_x_as_your_contact);
		text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		text.setText(String.format(getString(R.string.add_x_as_to_your_pack),
				feedback.getFirstName()));

		View v = header.findViewById(R.id.btn_v);
		v.setVisibility(View.VISIBLE);
		v.setTag(feedback);
		v.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader,
						getString(R.string.card_added_to_your_pack));

				// The local action changes whether or not the server call later succeeds;
				// addToPack doesn't inspect the result.
				feedback.setPersonAction(5);
				addToPack(feedback);
			}
		});

		View x = header.findViewById(R.id.btn_x);
		x.setVisibility(View.VISIBLE);
		x.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader,
						getString(R.string.alright_then));
			}
		});
	}

	/**
	 * Offers to send a contact request. Accepting shows "request sent", marks the cached feedback
	 * as action 1, which the pending-request header uses, and sends friendship value 2.
	 */
	private void initStatusAddContact(View header, PersonFeedback feedback) {
		TextView text = (TextView) header.findViewById(R.id.add_x_as_your_contact);
		text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		text.setText(String.format(getString(R.string.add_x_as_your_contact),
				feedback.getFirstName()));

		View v = header.findViewById(R.id.btn_v);
		v.setVisibility(View.VISIBLE);
		v.setTag(feedback);
		v.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader, getString(R.string.request_sent));

				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				feedback.setPersonAction(1);
				updateFriendshipStatus(feedback, 2);
			}
		});

		View x = header.findViewById(R.id.btn_x);
		x.setVisibility(View.VISIBLE);
		x.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader, getString(R.string.alright_then));
			}
		});
	}

	/**
	 * Shows an incoming contact request. Accepting sets the cached action to 5 and sends
	 * friendship value 6; declining sends value 5 and leaves the cached action unchanged.
	 */
	private void initStatusAcceptContact(View header, PersonFeedback feedback) {
		TextView text = (TextView) header.findViewById(R.id.add_x_as_your_contact);
		text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		text.setText(String.format(getString(R.string.x_would_like_to_be_your_contact),
				feedback.getFirstName()));

		View v = header.findViewById(R.id.btn_v);
		v.setVisibility(View.VISIBLE);
		v.setTag(feedback);
		v.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader,
						getString(R.string.contact_added));

				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				feedback.setPersonAction(5);
				updateFriendshipStatus(feedback, 6);
			}
		});

		View x = header.findViewById(R.id.btn_x);
		x.setVisibility(View.VISIBLE);
		// Enabled explicitly here; the other initializers only change its visibility.
		x.setEnabled(true);
		x.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				View addContactHeader = mCurrExpendedExtra.findViewById(R.id.add_contact_header);
				initStatusHeaderText(addContactHeader, getString(R.string.alright_then));

				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				updateFriendshipStatus(feedback, 5);
			}
		});
	}

	/**
	 * Wires the three buttons of the connected header, each tagged with the feedback so its
	 * handler reads it from the view. The chat button opens a talk built from the feedback's JSON
	 * form, and the contact button opens the person's profile with MeFragment as the return
	 * target.
	 */
	private void initConnectedStatusHeader(View buttonsHeader,
			PersonFeedback feedback) {
		// Bubble button
		View btnBubble = buttonsHeader.findViewById(R.id.btn_bubble);
		btnBubble.setEnabled(true);
		ViewHelper.setAlpha(btnBubble, 1.0f);
		btnBubble.setTag(feedback);
		btnBubble.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				PersonFeedback tag = (PersonFeedback) arg0.getTag();
			}
		});

		// Chat button
		View btnChat = buttonsHeader.findViewById(R.id.btn_chat);
		btnChat.setEnabled(true);
		ViewHelper.setAlpha(btnBubble, 1.0f);
		btnChat.setTag(feedback);
		btnChat.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				try {
					// If feedback.toString() isn't valid JSON, the exception is swallowed and the
					// tap does nothing.
					InboxItem inbox = new InboxItem(new JSONObject(
							feedback.toString()));

					TalkFragment fragment = TalkFragment.newInstance(
							inbox, MeFragment.class.getName(), null, null);

					((MainActivity) getActivitySafe())
							.switchFragment(fragment);
				} catch (JSONException e) {
				}
			}
		});

		// Contact button
		View btnContact = buttonsHeader.findViewById(R.id.btn_contact);
		btnContact.setTag(feedback);
		btnContact.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				PersonFeedback feedback = (PersonFeedback) arg0.getTag();

				((MainActivity) getActivitySafe()).loadProfile(
						feedback.getObdarexId(), MeFragment.class.getName());
			}
		});
	}

	/**
	 * Sends the given friendship value for the feedback's person; the listener ignores the
	 * outcome, so a failed call leaves the UI as already updated.
	 */
	private void updateFriendshipStatus(PersonFeedback feedback, int value) {
		SetFriendshipStatus method = new SetFriendshipStatus(getActivitySafe(), feedback.getObdarexId(), value);

		method.setListener(new APIMethod.APIMethodListener() {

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
	 * Sends the person's id through AddObdarexCard; as with updateFriendshipStatus, the response
	 * isn't inspected.
	 */
	private void addToPack(PersonFeedback feedback) {
		AddObdarexCard method = new AddObdarexCard(getActivitySafe(),
				feedback.getObdarexId());

		method.setListener(new APIMethod.APIMethodListener() {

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
}

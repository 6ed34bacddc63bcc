/*
 * Runs a card screen that fetches a pack of cards, lays them out in a 3×3 grid, and either lets
 * the user pick six by touch or shows a six-card pack ready to play. loadGrid's request leads to
 * initContactsGrid. For a larger pack, the cards are dealt from the pack view, picks collect in
 * mSelectedCards and are submitted with SetSixPack, then the rest flip back to the pack while the
 * chosen six slide into the first slots. A six-card pack whose cards are all played opens the
 * summary activity, and returning from it offers a new pack through a stored preference. All
 * delayed work goes through one Handler, which is cleared when the fragment is hidden or left.
 */
package com.obdarex.ui.fragments.obdarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.data.PackSummary;
import com.obdarex.api.methods.obdarex.GetPack;
import com.obdarex.api.methods.obdarex.GetPackSummary;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.obdarex.SetSixPack;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PackSummaryActivity;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.utils.AnimationFactory;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SoundUtils;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ObdarexFragment extends BaseFragment
{
	/**
	 * The grid holds GRID_ROWS × GRID_COLS = 9 card slots; resizeGrid reads the first nine entries
	 * of getContactViews, so the grid layout must supply at least that many children.
	 */
	private static final int GRID_COLS = 3;
	private static final int GRID_ROWS = 3;
	/**
	 * A pack of exactly this many cards is shown for play. A longer pack puts the fragment in
	 * selection mode until this many are picked. A shorter or null pack triggers a delayed reload.
	 */
	private static final int SELECTED_CARDS_COUNT = 6;
	/**
	 * Alpha of a card cover while the finger is down on it; onCardClick fades back from this value
	 * to full opacity.
	 */
	private static final float CARD_HINT_ALPHA = 0.4f;
	private static final int FADE_DURATION = 200;
	/**
	 * FLIP_DURATION plus MOVE_CARD_DURATION (1000 ms) is the start delay of the card moves and
	 * panel resize that follow the flip.
	 */
	private static final int FLIP_DURATION = 400;
	private static final int MOVE_CARD_DURATION = 600;
	/**
	 * Rotation in degrees given to each dealt card at the pack before it animates back to 0.
	 */
	private static final int CARD_PACK_ANGLE = 2;
	/**
	 * Request code checked in onActivityResult to recognise the return from the summary screen.
	 */
	private static final int REQUEST_SHOW_PACK_SUMMARY = 1;
	private ViewGroup mGrid;
	private View mCardsPack;
	private View mLoading;
	private View mBigLoading;
	private View mTopPanel;
	private View mBottomPanel;
	private View mBottomPanelBG;
	private TextView mHitsCount;
	private TextView mMissCount;
	private ImageView mBadge;
	private Handler mHandler;
	/**
	 * Views picked in selection mode, in touch order until startSelectionDoneAnimation sorts them
	 * by screen position; its size gates further picks and triggers submission at six.
	 */
	private ArrayList<View> mSelectedCards;
	/**
	 * Cards of the current pack; startArrangeCardsAnimation reads its length to decide how many
	 * slots to deal. It is replaced by the six picked cards, in slot order, once the selection
	 * animation starts.
	 */
	private PackCard[] mCards;
	/**
	 * Set from onHiddenChanged as the fragment is hidden or shown.
	 */
	private boolean mPaused;
	/**
	 * True while the dealing animation runs; card touch listeners ignore input and return false
	 * during it.
	 */
	private boolean mDealingCards;
	/**
	 * Count of played cards among the first six slots, recomputed by showPlayingCards;
	 * showStartBruwzing only shows its help when it is zero or less.
	 */
	private int mPlayedCount;

	/**
	 * Creates the fragment with an empty argument bundle; each fresh instance starts its own pack
	 * load from onCreateView.
	 */
	public static ObdarexFragment newInstance()
    {
        ObdarexFragment fragment = new ObdarexFragment();

		Bundle args = new Bundle();
        fragment.setArguments(args);

		return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_obdarex, container, false);
		FontUtils.setFontForChilds((ViewGroup) view, FontUtils.Font.REGULAR);

		// The handler carries every delayed retry, dealing start and help dismissal, so clearing
		// it cancels all pending work of this fragment.
		mHandler = new Handler();
		mGrid = (ViewGroup) view.findViewById(R.id.grid);
		mLoading = view.findViewById(R.id.loading);
		mBigLoading = view.findViewById(R.id.big_loading);
		FontUtils.setFontForChilds((ViewGroup) mBigLoading, FontUtils.Font.SEMI_BOLD);

		mTopPanel = view.findViewById(R.id.top_panel);
		mBottomPanel = view.findViewById(R.id.bottom_layer);
		mBottomPanelBG  = view.findViewById(R.id.bottom_layer_bg);
		mHitsCount = (TextView) view.findViewById(R.id.hits_count);
		mMissCount = (TextView) view.findViewById(R.id.misses_count);
		mBadge = (ImageView) view.findViewById(R.id.user_level_icon);
		mCardsPack = view.findViewById(R.id.card_pack);

		mSelectedCards = new ArrayList<View>();

		// Guide overlays are positioned after their first layout pass; this call only registers
		// the listeners.
		initGuidesPositions(view);

		((App) getActivity().getApplication()).trackScreen("GetYou");

		// Starts the first pack request. The views found above must be set before this, because
		// the callback and its follow-ups use them.
		loadGrid(false);

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);

		// Dropping all handler callbacks stops queued reloads, the delayed dealing start and the
		// help auto-dismiss from running while hidden; the guide overlay is closed as well.
		if(hidden)
		{
			mPaused = true;
			mHandler.removeCallbacksAndMessages(null);
			if(null != getView())
				getView().findViewById(R.id.guide_screen).setVisibility(View.GONE);
		}
		else
		{
			mPaused = false;
			super.onHiddenChanged(hidden);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result code from the summary screen leads to the new-pack button; only the request
		// code is checked.
		if(REQUEST_SHOW_PACK_SUMMARY == requestCode)
			onReturnFromPackSummary();
	}

	@Override
	protected void updateHeader()
	{
		getHeader().clear();
		getHeader().showNotificationCount(true);
		getHeader().setTitle(R.string.dropdown_obdarex, false);
		getHeader().showActionButton(true, R.drawable.action_flip,
			new SafeOnClickListener()
			{
				@Override
				public void handleOnClick(View v)
				{
					// Pending callbacks are cleared first, so no queued reload or animation
					// touches this fragment after the switch.
					mHandler.removeCallbacksAndMessages(null);
					switchToFragment(MeFragment.newInstance(0), android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
	}

	@Override
	protected void handleOnResume(Object resumeData)
	{
		// resumeData must be a non-null Boolean. True reloads the pack with the small loading
		// indicator; false keeps the current grid.
		if((Boolean) resumeData)
			loadGrid(false);
	}

	private void initGuidesPositions(View view)
	{
		updateGuidePosition(view.findViewById(R.id.guide_screen_help));
		updateGuidePosition(view.findViewById(R.id.start_bruwzing_help));
	}

	/**
	 * Registers a layout listener that vertically centres a help view inside its overlay,
	 * corrected for the difference between the window decor height and the overlay height. It then
	 * hides the overlay, so the overlay only appears when shown later.
	 */
	private void updateGuidePosition(View view)
	{
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(view)
		{
			@Override
			public void onGlobalLayout()
			{
				super.onGlobalLayout();

				ViewGroup parent = (ViewGroup) getInflatedView().getParent();

				// Sums the heights of all children of the overlay, which is the content being
				// centred.
				int partsHeight = 0;
				for(int i = 0; i < parent.getChildCount(); i++)
					partsHeight += parent.getChildAt(i).getHeight();

				int parentHeight = parent.getHeight();

				int containerHeight = getActivity().getWindow().getDecorView().getHeight();

				// Example: decor 1920 px, overlay 1800 px and content 600 px give delta 120 and
				// marginTop 900 - 300 - 60 = 540 px.
				int delta = containerHeight - parentHeight;
				int marginTop = parentHeight / 2 - partsHeight / 2 - delta / 2;
				updateGuideMarginTop(getInflatedView(), marginTop);

				// The overlay has to be laid out once to be measured; it stays hidden afterwards
				// until showGuide or showStartBruwzing makes it visible.
				parent.setVisibility(View.GONE);
			}
		});
	}

	private void updateGuideMarginTop(View v, int marginTop)
	{
		// The help view must sit in a LinearLayout; other layout params would fail this cast.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

		lp.topMargin = marginTop;

		v.setLayoutParams(lp);
	}

	private void showGuide()
	{
		// Called when dealing finishes. It shows the pick-six overlay, which any tap outside its
		// help panel closes.
		View guide = getView().findViewById(R.id.guide_screen);
		TextView text = (TextView) guide.findViewById(R.id.pick_6_cards);
		text.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		guide.setVisibility(View.VISIBLE);
		guide.setOnClickListener(new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				v.setVisibility(View.GONE);
			}
		});
		// An empty listener makes the help panel clickable, so taps on it are consumed there and
		// do not reach the overlay's close listener.
		guide.findViewById(R.id.guide_screen_help).setOnClickListener(new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{

			}
		});
	}

	/**
	 * Deals the pack. Each slot with a card is placed on top of the pack view, tilted, and
	 * animated back to its grid position with a staggered delay. Slots beyond mCards.length are
	 * hidden, and mDealingCards blocks card touches until the end listener clears it.
	 */
	private void startArrangeCardsAnimation(ArrayList<View> views)
	{
		if(null == getActivity()) return;

		mDealingCards = true;

		int padding = ViewUtils.dipToPixels(getActivity(), 5);
		Point screenSize = ViewUtils.getScreenSize(getActivity());
		// Uses the same item size formula as resizeGrid to lift the start point by 90% of a card
		// above the pack. Example: 1080 px wide with 15 px padding gives (1080 - 60) / 3 = 340 px,
		// so the lift is 306 px.
		int itemSize = (screenSize.x - padding * (GRID_COLS + 1)) / GRID_COLS;

		int[] packLocation = new int[2];
		mCardsPack.getLocationInWindow(packLocation);
		packLocation[1] -= (int) (itemSize * 0.9f);

		Logger.l("pack: " + packLocation[0] + "," + packLocation[1]);

		int duration = MOVE_CARD_DURATION;
		int count = 0;
		for(int i = 0; i < views.size(); i++)
		{
			View view = views.get(i);

			if(i < mCards.length)
			{
				count++;

				view.setVisibility(View.VISIBLE);
				ViewHelper.setRotation(view, CARD_PACK_ANGLE);
				// setX and setY change the translation relative to the laid-out position, so
				// animating translation to 0 below moves the card back into its slot.
				ViewHelper.setX(view, packLocation[0]);
				ViewHelper.setY(view, packLocation[1]);

				ViewPropertyAnimator anim = ViewPropertyAnimator.animate(view);
				anim.translationX(0);
				anim.translationY(0);
				anim.rotation(0);
				anim.setDuration(duration);
				// Staggered start: with 600 ms, the delays are 0, 200, 400 and 600 ms for slots 0
				// to 3.
				anim.setStartDelay(duration / 3 * i);

				// Only the card whose running count equals mCards.length - 1 gets the listener
				// that clears mDealingCards and opens the guide; every other card only plays the
				// deal sound.
				if(count == mCards.length - 1)
				{
					anim.setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							SoundUtils.playSound(getActivity(), R.raw.card_swipe_in);
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							mDealingCards = false;
							showGuide();
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});
				}
				else
				{
					anim.setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							if(null != getActivity())
								SoundUtils.playSound(getActivity(), R.raw.card_swipe_in);
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});
				}
				anim.start();

				// After slots 3 and 6, the duration shrinks by a factor of 1.1 with int truncation
				// (600 to 545 to 495), so later cards deal faster. Slot 4 then starts at 545 / 3 *
				// 4 = 724 ms.
				if(i > 0 && i % 3 == 0)
					duration /= 1.1f;
			}
			else
			{
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Hides the grid and panels behind a loading indicator, updates the pack preference flags and
	 * requests the pack. The callback shows an error with retry, shows an error dialog for an
	 * empty response, schedules a delayed retry when fewer than six cards came back, or builds the
	 * grid. useBigLoading picks the large indicator, which the retry path uses.
	 */
	private void loadGrid(boolean useBigLoading)
	{
		if(null == getActivity()) return;

		if(useBigLoading)
		{
			mLoading.setVisibility(View.GONE);
			mBigLoading.setVisibility(View.VISIBLE);
		}
		else
		{
			mLoading.setVisibility(View.VISIBLE);
			mBigLoading.setVisibility(View.GONE);
		}

		mGrid.setVisibility(View.INVISIBLE);
		mBottomPanel.setVisibility(View.INVISIBLE);
		mBottomPanelBG.setVisibility(View.INVISIBLE);
		mTopPanel.setVisibility(View.INVISIBLE);

		boolean firstPack = false;
		// first_pack_requested is stored on the first call ever, so firstPack is true only once
		// per stored preferences.
		if(!Pref.getPrefBoolean("first_pack_requested"))
		{
			firstPack = true;
			Pref.setPrefBoolean("first_pack_requested", true);
		}

		boolean getNewPack = Pref.getPrefBoolean("get_new_pack");
		// A new-pack request or the first pack sets new_pack_requested and both hint flags to
		// true.
		if(getNewPack || firstPack)
		{
			Pref.setPrefBoolean("new_pack_requested", true);

			Pref.setPrefBoolean("hint_person_shown", true);
			Pref.setPrefBoolean("hint_bubble_shown", true);
		}
		// The flag is consumed here, so only the load right after the new-pack button passes true
		// to GetPack; firstPack does not change the request argument.
		Pref.setPrefBoolean("get_new_pack", false);

		GetPack getPack = new GetPack(getActivity(), getNewPack);
		getPack.setListener(new APIMethod.APIMethodListener()
		{
			@Override
			public void onPreCall()
			{

			}

			@Override
			public void onPostCall(APIMethod method)
			{
				if(null == getActivity()) return;

				if(method.hasError())
				{
					showDefaultErrorMessage(new Runnable()
					{
						@Override
						public void run()
						{
							loadGrid(false);
						}
					});
				}
				else if(getActivity() != null)
				{
					GetPack getPacks = (GetPack) method;
					if(null == getPacks.getResponse())
					{
						handleError();
					}
					else
					{
						final PackCard[] cards = getPacks.getResponse().mCards;
						// A null pack or one with fewer than six cards is not shown. The request
						// repeats every 2000 ms with the big indicator until enough cards arrive
						// or the handler is cleared.
						if(null == cards || cards.length < SELECTED_CARDS_COUNT)
						{
							mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									loadGrid(true);
								}
							}, 2000);
						}
						else
						{
							initContactsGrid(getPacks.getResponse());
						}
					}
				}
			}

			@Override
			public void onCancelled()
			{

			}
		});
		getPack.call();
	}

	/**
	 * Shows a one-button no-network dialog with no retry, so the screen stays in whatever state
	 * the failed call left it.
	 */
	private void handleError()
	{
		if(null == getActivity()) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.no_network_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{

			}
		});
		builder.show();
	}

	/**
	 * Stores the pack, reveals the grid and panels, fills in the hit and miss counts and the
	 * badge, then lays out and binds the card slots. It then picks one of three flows by card
	 * count and played state.
	 */
	private void initContactsGrid(GetPack.GetPackResponse getPackResponse)
	{
		if(null == getActivity()) return;

		mCards = getPackResponse.mCards;

		mLoading.setVisibility(View.GONE);
		mBigLoading.setVisibility(View.GONE);
		mGrid.setVisibility(View.VISIBLE);
		mBottomPanel.setVisibility(View.VISIBLE);
		mBottomPanelBG.setVisibility(View.VISIBLE);
		mTopPanel.setVisibility(View.VISIBLE);

		mHitsCount.setText(String.valueOf(getPackResponse.mHits));
		mMissCount.setText(String.valueOf(getPackResponse.mMiss));

		// Badge values outside 0..3 leave the icon unchanged.
		switch(getPackResponse.mBadge)
		{
			case 0:
				mBadge.setImageResource(R.drawable.obdarex_user_beginner);
				break;
			case 1:
				mBadge.setImageResource(R.drawable.obdarex_user_novice);
				break;
			case 2:
				mBadge.setImageResource(R.drawable.obdarex_user_enlightened);
				break;
			case 3:
				mBadge.setImageResource(R.drawable.obdarex_user_guru);
				break;
		}

		// resizeGrid must run before initCards: it sets every slot INVISIBLE, and initCards then
		// makes slots visible in play mode.
		ArrayList<View> views = getContactViews();
		resizeGrid(views);

		initCards(views, getPackResponse);

		Logger.l("get packs: " + getPackResponse.mCards.length);

		// Given loadGrid's check, a count other than six means more than six cards, so selection
		// mode is dealt after 1500 ms. Earlier callbacks are cleared so a repeated load does not
		// deal twice.
		if(SELECTED_CARDS_COUNT != getPackResponse.mCards.length)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startArrangeCardsAnimation(getContactViews());
				}
			}, 1500);
		}
		else
		{
			// A six-card pack whose cards are all played goes to the summary. The slots stay
			// hidden until showPlayingCards reveals them just before the summary opens.
			if(shouldShowPackSummary(getPackResponse))
			{
				for(View view : views)
					view.setVisibility(View.INVISIBLE);
				loadPackSummary();
			}
			else
			{
				showPlayingCards(null);
			}
		}
	}

	/**
	 * Shows the six-card layout. Played cards appear face up and are counted in mPlayedCount,
	 * slots without a card are hidden, and unplayed ones keep the state initCards gave them. Once
	 * the sixth slot is laid out, the bottom background is sized at once, and then either
	 * onShowDone runs or the flip hint may be shown.
	 */
	private void showPlayingCards(Runnable onShowDone)
	{
		ArrayList<View> views = getContactViews();
		mPlayedCount = 0;
		for(int i = 0; i < SELECTED_CARDS_COUNT; i++)
		{
			View view = views.get(i);
			PackCard card = (PackCard) view.getTag();
			if(null == card)
			{
				view.setVisibility(View.INVISIBLE);
			}
			else if(card.isPlayed())
			{
				view.setVisibility(View.VISIBLE);
				view.findViewById(R.id.cover).setVisibility(View.GONE);
				mPlayedCount++;
			}
		}

		// views.get(5) is the sixth slot, the last of the six play slots. The listener removes
		// itself on its first call, so it runs once per showPlayingCards call.
		views.get(5).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				ArrayList<View> views = getContactViews();
				views.get(5).getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int[] location = new int[2];
				views.get(5).getLocationInWindow(location);
				Point pos = new Point(location[0], location[1]);
				resizeBottomPanelBG(pos, 0);

				if(null != onShowDone)
				{
					onShowDone.run();
				}
				else if(getActivity() != null)
				{
					// hint_flip_shown acts as a one-shot request: it is reset at once, and the
					// hint is shown at most twice over all runs. Example: a stored count of 0
					// shows and stores 1, 1 shows and stores 2, and 2 gives 3, which neither shows
					// nor stores.
					if(Pref.getPrefBoolean("hint_flip_shown"))
					{
						Pref.setPrefBoolean("hint_flip_shown", false);
						int showCount = Pref.getPrefInt("hint_flip_shown_count") + 1;
						if(showCount <= 2)
						{
							Pref.setPrefInt("hint_flip_shown_count", showCount);
							((MainActivity) getActivity()).showHint(R.id.hint_flip);
						}
					}
				}
			}
		});
	}

	/**
	 * True only when every card is played; the loop stops at the first unplayed card, and an empty
	 * array also yields true.
	 */
	private boolean shouldShowPackSummary(GetPack.GetPackResponse getPackResponse)
	{
		boolean allIsPlayed = true;
		for(int i = 0; allIsPlayed && i < getPackResponse.mCards.length; i++)
			allIsPlayed= getPackResponse.mCards[i].isPlayed();
		return allIsPlayed;
	}

	/**
	 * Fetches the summary and reveals the played cards, then opens the summary screen only after
	 * their layout pass. The summary is kept in the listener for the runnable to use.
	 */
	private void loadPackSummary()
	{
		GetPackSummary getPackSummary = new GetPackSummary(getActivity());
		getPackSummary.setListener(new APIMethod.APIMethodListener()
		{
			private PackSummary mSummary;

			@Override
			public void onPreCall()
			{

			}

			@Override
			public void onPostCall(APIMethod method)
			{
				if(method.hasError())
				{
					handleError();
				}
				else
				{
					mSummary = ((GetPackSummary)method).getResult();
					showPlayingCards(new Runnable()
					{
						@Override
						public void run()
						{
							showPackSummary(mSummary);
						}
					});
				}
			}

			@Override
			public void onCancelled()
			{

			}
		});
		getPackSummary.call();
	}

	private void showPackSummary(PackSummary packSummary)
	{
		mLoading.setVisibility(View.GONE);
		mBigLoading.setVisibility(View.GONE);
		// A snapshot of the current screen is taken before the activity starts, and the zero
		// transition makes the switch immediate.
		ViewUtils.grabSnapshot(getActivity());
		Intent intent = new Intent(getActivity(), PackSummaryActivity.class);
		intent.putExtra("pack_summary", packSummary);
		startActivityForResult(intent, REQUEST_SHOW_PACK_SUMMARY);
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Reveals the new-pack button. Pressing it stores get_new_pack, so the replacement fragment's
	 * loadGrid asks GetPack for a new pack.
	 */
	private void onReturnFromPackSummary()
	{
		TextView newPackButton = (TextView) getView().findViewById(R.id.get_new_pack);
		newPackButton.setVisibility(View.VISIBLE);
		newPackButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
		newPackButton.setOnClickListener(new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				Pref.setPrefBoolean("get_new_pack", true);
				switchToFragment(ObdarexFragment.newInstance(), 0, 0);
			}
		});
	}

	/**
	 * Binds each slot that has a card to it via the view tag and loads its image sized at 28% of
	 * screen width (302 px on a 1080 px screen). A pack of more than six cards gets touch-based
	 * selection; otherwise slots are shown at once as playable buttons. Slots past the card count
	 * are left untouched here.
	 */
	private void initCards(ArrayList<View> views, GetPack.GetPackResponse getPackResponse)
	{
		Point size = ViewUtils.getScreenSize(getActivity());
		int cardWidth = (int) (size.x * 0.28f);
		for(int i = 0; i < views.size(); i++)
		{
			View v = views.get(i);
			if(i < getPackResponse.mCards.length)
			{
				final PackCard c = getPackResponse.mCards[i];
				v.setTag(c);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				String imageURL = Globals.getInstance().getUserImage(getActivity(), c.getObdarexId(), c.getImageURL(), cardWidth);
				ImageLoader.with(getActivity()).load(imageURL).into(image);

				// Selection mode decides across the down and up events on the same card; selected
				// remembers, per slot, whether the down event picked it.
				if(getPackResponse.mCards.length > 6)
				{
					v.setOnTouchListener(new View.OnTouchListener()
					{
						boolean selected = false;

						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// During dealing the event is not consumed. Otherwise every event is
							// consumed, so no click listener fires as well.
							if(!mDealingCards)
							{
								// A pick only starts while fewer than six cards are chosen.
								// showCardHint returns false for a card already chosen, so
								// touching it again does nothing on release.
								if(event.getAction() == MotionEvent.ACTION_DOWN && mSelectedCards.size() < SELECTED_CARDS_COUNT)
								{

									selected = showCardHint(v);

									Logger.l("touch-down - selected: " + selected);
								}
								else if(MotionEvent.ACTION_UP == event.getAction())
								{
									Logger.l("touch-up - selected: " + selected);

									if(selected)
										onCardClick(v);
									selected = false;
								}
								return true;
							}
							return false;
						}
					});
				}
				else
				{
					// Play mode: the slot becomes a button showing its frame, and a click opens
					// the card only if it was played.
					v.setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.cover)).setImageResource(R.drawable.obdarex_card_btn);
					v.findViewById(R.id.mask).setVisibility(View.GONE);
					v.findViewById(R.id.frame).setVisibility(View.VISIBLE);
					v.setOnClickListener(new SafeOnClickListener()
					{
						@Override
						public void handleOnClick(View v)
						{
							Logger.l("start game: " + ((PackCard) v.getTag()).getObdarexId() + ", view=" + v.hashCode());
							startGameForCard((PackCard) v.getTag());
						}
					});
				}
			}
		}
	}

	/**
	 * Marks a touched card as chosen by dimming its cover to CARD_HINT_ALPHA, keeping the end
	 * state, and appending it to mSelectedCards. Returns false without change for a card already
	 * chosen. The list grows on touch down, so onCardClick sees the new size.
	 */
	private boolean showCardHint(View v)
	{
		boolean retVal = true;

		if(mSelectedCards.contains(v))
		{
			retVal = false;
		}
		else
		{
			Animation fadeOut = new AlphaAnimation(1, CARD_HINT_ALPHA);
			fadeOut.setDuration(FADE_DURATION);
			fadeOut.setFillAfter(true);
			v.findViewById(R.id.cover).startAnimation(fadeOut);

			mSelectedCards.add(v);
			Logger.l("select item " + v);
		}

		return retVal;
	}

	/**
	 * Runs after the bottom panel animation ends. It acts only when no card is played yet and
	 * show_start_obdarex_help is true. It then shows the start help once, clears the flag,
	 * auto-hides the help after 2500 ms and resets the covers of the chosen cards to the card
	 * button image.
	 */
	private void showStartBruwzing()
	{
		// first display
		if(mPlayedCount <= 0 && Pref.getPrefBoolean("show_start_obdarex_help"))
		{
			Pref.setPrefBoolean("show_start_obdarex_help", false);
			View screen = getView().findViewById(R.id.start_bruwzing_screen);
			FontUtils.setFontForChilds((ViewGroup) screen, FontUtils.Font.REGULAR);
			screen.setVisibility(View.VISIBLE);
			screen.setOnClickListener(new SafeOnClickListener()
			{
				@Override
				public void handleOnClick(View v)
				{
					v.setVisibility(View.GONE);
				}
			});
			// Same consumed-tap pattern as showGuide: taps on the help panel do not close the
			// screen.
			screen.findViewById(R.id.start_bruwzing_help).setOnClickListener(new SafeOnClickListener()
			{
				@Override
				public void handleOnClick(View v)
				{

				}
			});

			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(null != getView())
						getView().findViewById(R.id.start_bruwzing_screen).setVisibility(View.GONE);
				}
			}, 2500);

			for(View view : mSelectedCards)
			{
				((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.obdarex_card_btn);
			}
		}
	}

	/**
	 * Sends the ids of the six chosen cards in touch order. The loading indicator doubles as a
	 * busy flag, so a second call while a request is out is only logged.
	 */
	private void onSelectionDone()
	{
		if(mLoading.getVisibility() != View.VISIBLE)
		{
			mLoading.setVisibility(View.VISIBLE);

			ArrayList<Object> ids = new ArrayList<Object>();
			for(View view : mSelectedCards)
			{
				PackCard pc = (PackCard) view.getTag();
				ids.add(pc.getObdarexId());
				Logger.l("select card: " + pc.getObdarexId() + ", view=" + view.hashCode());
			}

			SetSixPack setSixPack = new SetSixPack(getActivity(), ids);
			setSixPack.setListener(new APIMethod.APIMethodListener()
			{
				@Override
				public void onPreCall()
				{
				}

				@Override
				public void onPostCall(APIMethod method)
				{
					if(null == getActivity()) return;

					mLoading.setVisibility(View.GONE);

					SetSixPack ssp = (SetSixPack) method;

					if(ssp.hasError())
					{
						handleError();
					}
					else
					{
						// When shouldUpdatePack() is true the grid reloads; otherwise the
						// selection animation starts after 300 ms.
						if(ssp.shouldUpdatePack())
							loadGrid(false);
						else
							mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									startSelectionDoneAnimation();
								}
							}, 300);
					}
				}

				@Override
				public void onCancelled()
				{
				}
			});
			setSixPack.call();
		}
		else
		{
			Logger.l("already loading");
		}
	}

	/**
	 * Flips every visible unselected card face up and moves those cards to the pack after 1000 ms.
	 * It also slides the chosen cards into the first six slots in reading order, so that mCards
	 * and the slots match.
	 */
	private void startSelectionDoneAnimation()
	{
		ArrayList<View> unselectedViews = new ArrayList<View>();
		ArrayList<View> views = getContactViews();

		// Window positions of all slots in list order, taken before any card moves; index i is the
		// target of the i-th chosen card.
		ArrayList<Point> viewsPos = new ArrayList<Point>();

		for(View view : views)
		{
			if(!mSelectedCards.contains(view) && view.getVisibility() == View.VISIBLE)
				unselectedViews.add(view);

			int[] location = new int[2];
			view.getLocationInWindow(location);
			viewsPos.add(new Point(location[0], location[1]));
		}

		for(View view : unselectedViews)
		{
			flipCard(view);
		}

		// The delay lets the 400 ms flip finish and shows the faces for 600 ms before the cards
		// fly back.
		mHandler.postDelayed(new MoveUnselectedToPack(unselectedViews), FLIP_DURATION + 600);

		// Sorts the chosen cards into reading order using the key y * screenWidth + x. Example on
		// a 1080 px screen: (360, 500) gives 540360 and (0, 900) gives 972000, so the upper card
		// comes first.
		Collections.sort(mSelectedCards, new Comparator<View>()
		{
			int[] lhsLoc = new int[2];
			int[] rhsLoc = new int[2];
			int screenWidth = ViewUtils.getScreenSize(getActivity()).x;
			@Override
			public int compare(View lhs, View rhs)
			{
				lhs.getLocationInWindow(lhsLoc);
				rhs.getLocationInWindow(rhsLoc);

				int lhsIndex = screenWidth * lhsLoc[1] + lhsLoc[0];
				int rhsIndex = screenWidth * rhsLoc[1] + rhsLoc[0];

				return lhsIndex < rhsIndex ? -1 : (lhsIndex <= rhsIndex ? 0 : 1);
			}
		});

		int duration = MOVE_CARD_DURATION;
		mCards = new PackCard[mSelectedCards.size()];
		for(int i = 0; i < mSelectedCards.size(); i++)
		{
			Point p = viewsPos.get(i);
			View view = mSelectedCards.get(i);
			// Selection touch handling is removed and replaced with a click that opens played
			// cards.
			view.setOnTouchListener(null);
			view.setOnClickListener(new SafeOnClickListener()
			{
				@Override
				public void handleOnClick(View v)
				{
					startGameForCard((PackCard) v.getTag());
				}
			});

			int[] location = new int[2];
			view.getLocationInWindow(location);
			ViewPropertyAnimator anim = ViewPropertyAnimator.animate(view);
			// A null listener keeps any listener set earlier through this view's animator from
			// running on this move.
			anim.setListener(null);
			// Translation moves the card from where it is now to slot i's position. It starts at
			// 1000 ms, together with the unselected cards' flight back.
			anim.translationX(p.x - location[0]);
			anim.translationY(p.y - location[1]);
			anim.setDuration(duration);
			anim.setStartDelay(duration + FLIP_DURATION);
			anim.start();

			mCards[i] = (PackCard) view.getTag();
		}

		// The background grows up to the sixth slot, the last target position.
		resizeBottomPanelBG(viewsPos.get(mSelectedCards.size() - 1), duration);
	}

	/**
	 * Scales the bottom background vertically so it reaches from the given slot's y to the screen
	 * bottom. Example: a 1920 px screen, slot y of 700 px and current height of 600 px give 1220 /
	 * 600 ≈ 2.03. A zero duration applies the scale with no delay and no sound; otherwise it
	 * starts after 1000 ms along with the card moves. The end of the animation calls
	 * showStartBruwzing.
	 */
	private void resizeBottomPanelBG(Point lastSelectedPos, final int duration)
	{
		Point size = ViewUtils.getScreenSize(getActivity());
		int newPanelHeight = size.y - lastSelectedPos.y;
		int panelHeight = mBottomPanelBG.getHeight();
		float scaleExtra = (float) newPanelHeight / panelHeight;
		ViewPropertyAnimator anim = ViewPropertyAnimator.animate(mBottomPanelBG);
		anim.scaleY(scaleExtra);
		anim.setDuration(duration);
		if(duration != 0)
			anim.setStartDelay(MOVE_CARD_DURATION + FLIP_DURATION);
		anim.setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				Logger.l("bottom-panel anim start");
				if(duration != 0)
				{
					SoundUtils.playSound(getActivity(), R.raw.card_swipe_out);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				showStartBruwzing();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}
		});
		anim.start();
	}

	/**
	 * Turns an unselected card face up. The frame is shown and the mask removed, then the
	 * factory's first animation runs on the cover and the second on the image and frame; the cover
	 * is hidden when its part ends.
	 */
	private void flipCard(View v)
	{
		final ImageView image = (ImageView) v.findViewById(R.id.image);
		final ImageView frame = (ImageView) v.findViewById(R.id.frame);
		final ImageView cover = (ImageView) v.findViewById(R.id.cover);
		frame.setVisibility(View.VISIBLE);
		v.findViewById(R.id.mask).setVisibility(View.GONE);

		Animation[] anim = AnimationFactory.flipAnimation(cover, image, AnimationFactory.FlipDirection.RIGHT_LEFT, FLIP_DURATION, null);
		anim[0].setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				cover.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		cover.startAnimation(anim[0]);
		image.startAnimation(anim[1]);
		frame.startAnimation(anim[1]);
	}

	/**
	 * Flies a card to 30 dp below the pack's window position, shrinking it to 80%, and hides it
	 * when done.
	 */
	private void moveBackToPack(View view)
	{
		int[] packLocation = new int[2];
		mCardsPack.getLocationInWindow(packLocation);
		packLocation[1] += ViewUtils.dipToPixels(getActivity(), 30);

		int[] location = new int[2];
		view.getLocationInWindow(location);

		ViewPropertyAnimator anim = ViewPropertyAnimator.animate(view);
		// Delay and listener are set explicitly so values from an earlier animation of this view,
		// such as the staggered dealing delay, do not carry over.
		anim.setStartDelay(0);
		anim.setListener(new MoveUnselectAnimatorListener(view));
		anim.translationX(packLocation[0] - location[0]);
		anim.translationY(packLocation[1] - location[1]);
		anim.setDuration(MOVE_CARD_DURATION);
		anim.scaleX(0.8f);
		anim.scaleY(0.8f);
		anim.start();
	}

	/**
	 * Called on release of a newly picked card: fades its cover back to full opacity, then swaps
	 * in the chosen image. When this pick made six, the end of the fade also submits the
	 * selection, so submission waits for the last card's animation.
	 */
	private void onCardClick(final View v)
	{
		Animation fadeIn = new AlphaAnimation(CARD_HINT_ALPHA, 1);
		fadeIn.setDuration(FADE_DURATION);
		fadeIn.setFillAfter(true);

		if(SELECTED_CARDS_COUNT == mSelectedCards.size())
		{
			fadeIn.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					((ImageView) v.findViewById(R.id.cover)).setImageResource(R.drawable.card_chosen);
					onSelectionDone();
				}
			});
		}
		else
		{
			fadeIn.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					((ImageView) v.findViewById(R.id.cover)).setImageResource(R.drawable.card_chosen);
				}
			});
		}
		v.findViewById(R.id.cover).startAnimation(fadeIn);
	}

	/**
	 * Sizes the nine slots as equal squares with 5 dp gaps and chains them with RelativeLayout
	 * rules. Each slot after the first row sits below the last slot of the previous row, and
	 * within a row each slot sits right of the previous list entry. The pack view gets the same
	 * size, and the bottom panel and its background take the remaining height.
	 */
	private void resizeGrid(ArrayList<View> views)
	{
		int padding = ViewUtils.dipToPixels(getActivity(), 5);
		Point size = ViewUtils.getScreenSize(getActivity());
		int itemSize = (size.x - padding * (GRID_COLS + 1)) / GRID_COLS;

		int itemIndex = 0;
		View prevLine = null;
		for(int iLine = 0; iLine < GRID_ROWS; iLine++)
		{
			for(int iCol = 0; iCol < GRID_COLS; iCol++)
			{
				final View view = views.get(itemIndex);
				view.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				lp.topMargin = padding;
				if(iLine == GRID_ROWS - 1)
					lp.bottomMargin = padding;
				lp.width = itemSize;
				lp.height = itemSize;
				lp.leftMargin = padding;
				if(null != prevLine)
				{
					lp.addRule(RelativeLayout.BELOW, prevLine.getId());
				}
				// List order decides left to right: the first list entry of each row aligns to the
				// parent's left.
				if(iCol > 0)
				{
					lp.addRule(RelativeLayout.RIGHT_OF, views.get(itemIndex - 1).getId());
				}
				else
				{
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}

				view.setLayoutParams(lp);

				itemIndex++;
			}
			prevLine = views.get(itemIndex - 1);
		}

		RelativeLayout.LayoutParams cardPackLP = (RelativeLayout.LayoutParams) mCardsPack.getLayoutParams();
		cardPackLP.width = itemSize;
		cardPackLP.height = itemSize;
		mCardsPack.setLayoutParams(cardPackLP);

		// Example with 340 px items and 15 px padding: grid height is 1020 + 60 = 1080 px.
		int height = itemSize * GRID_ROWS + padding * (GRID_ROWS + 1);
		int screenSize = getView().getHeight();
		int bottomHeight = screenSize - height - mTopPanel.getHeight();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomPanel.getLayoutParams();
		lp.height = bottomHeight;
		mBottomPanel.setLayoutParams(lp);
		mBottomPanelBG.setLayoutParams(lp);

		// When the bottom area is no taller than one card, the pack is pushed 20 dp down.
		if(bottomHeight <= itemSize)
		{
			ViewHelper.setTranslationY(mCardsPack, ViewUtils.dipToPixels(getActivity(), 20));
		}
	}

	/**
	 * Lists grid children row by row with columns reversed within each row: row 0 yields children
	 * 2, 1, 0 and row 1 yields 5, 4, 3. The row count is childCount / 3, so children past the last
	 * full row are left out.
	 */
	private ArrayList<View> getContactViews()
	{
		ArrayList<View> retVal = new ArrayList<View>();
		int linesCount = mGrid.getChildCount() / GRID_COLS;
		for(int iLine = 0; iLine < linesCount; iLine++)
		{
			for(int iCol = 0; iCol < GRID_COLS; iCol++)
			{
				View view = mGrid.getChildAt(iLine * GRID_COLS + 2 - iCol);
				retVal.add(view);
			}
		}
		return retVal;
	}

	/**
	 * Only played cards react; clicks on other cards do nothing.
	 */
	private void startGameForCard(PackCard c)
	{
		if(c.isPlayed())
		{
			switchToProfile(c);
		}
	}

	/**
	 * Shows the activity-level loading view during the profile request and hides it again if the
	 * fragment still has a view; an error opens the network dialog.
	 */
	private void switchToProfile(final PackCard c)
	{
		getActivity().findViewById(R.id.loading).setVisibility(View.VISIBLE);
		GetProfile getProfile = new GetProfile(getActivity(), c.getObdarexId());
		getProfile.setListener(new APIMethod.APIMethodListener()
		{
			@Override
			public void onPreCall()
			{

			}

			@Override
			public void onPostCall(APIMethod method)
			{
				if(null != getView())
				{
					getActivity().findViewById(R.id.loading).setVisibility(View.GONE);

					GetProfile gp = (GetProfile) method;
					if(gp.hasError())
						handleError();
					else
						gp.getResponse();
				}
			}

			@Override
			public void onCancelled()
			{
			}
		});
		getProfile.call();
	}

	/**
	 * Hides the card when its flight back to the pack ends, so it does not stay on top of the
	 * pack.
	 */
	private class MoveUnselectAnimatorListener implements Animator.AnimatorListener
	{
		private View mView;

		public MoveUnselectAnimatorListener(View view)
		{
			mView = view;
		}

		@Override
		public void onAnimationStart(Animator animator)
		{
		}

		@Override
		public void onAnimationEnd(Animator animator)
		{
			mView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationCancel(Animator animator)
		{
		}

		@Override
		public void onAnimationRepeat(Animator animator)
		{
		}
	}

	/**
	 * Posted through mHandler, so hiding or leaving the fragment cancels the return flight of the
	 * unselected cards.
	 */
	private class MoveUnselectedToPack implements Runnable
	{
		private ArrayList<View> mViews;

		public MoveUnselectedToPack(ArrayList<View> views)
		{
			mViews = views;
		}

		@Override
		public void run()
		{
			for(View view : mViews)
			{
				moveBackToPack(view);
			}
		}
	}


}

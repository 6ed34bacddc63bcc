/*
 * Shows the signed-in user's own profile screen. It fetches the user with GetMe, then reveals a
 * top area with the photo and action buttons and a two-tab content area below it. Each tab's
 * content comes from creating a MeStatsFragment or FeedFragment, calling its view lifecycle
 * methods directly and placing the resulting view in mContainer rather than adding the fragment
 * through a fragment manager. The start tab is kept in the fragment arguments, read once the data
 * arrives, and rewritten by refresh before a reload. Photo changes go through PhotoChangerPicker,
 * whose callbacks update both photo views and swap the camera button for a progress view.
 */
package com.obdarex.ui.fragments.me;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.Me;
import com.obdarex.api.data.TalkItem;
import com.obdarex.api.methods.user.GetMe;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.fragments.contacts.ContactsFragment;
import com.obdarex.ui.fragments.feed.FeedFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditBaseFragment;
import com.obdarex.ui.fragments.settings.SettingsFragment;
import com.obdarex.ui.fragments.talk.InboxFragment;
import com.obdarex.ui.views.ProfileImageView;
import com.obdarex.ui.views.ScrollViewPlus;
import com.obdarex.utils.FileUtils;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.PhotoChangerPicker;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;

public class MeFragment extends BaseFragment implements PhotoChangerPicker.PhotoPickerListener {

	/**
	 * Tab ids double as indexes into mTabs, so they must stay 0 and 1.
	 */
	public static final int START_TAB_STATS = 0;
	public static final int START_TAB_PEOPLE = 1;

	private static final String ARG_START_TAB = "start_tab";

	private ScrollViewPlus mScroller;
	/**
	 * Indexed by START_TAB_STATS and START_TAB_PEOPLE; filled by initTabs.
	 */
	private TextView[] mTabs;
	private View mTabsLine;
	private ViewGroup mContainer;
	private View mTop;
	private FeedFragment mPeopleFragment;
	private MeStatsFragment mStatsFragment;
	private int mHeaderHeight;
	private int mTopHeight;
	/**
	 * Set from the arguments in initPager, then updated by switchTab; tab clicks compare against
	 * it to ignore taps on the tab already shown.
	 */
	private int mCurrTab;
	private Me mMe;
	private PhotoChangerPicker mPhotoChangerPicker;
	private View mPhotoUploadProgress;
	private View mCameraButton;
	private View mTabsCopyLine;
	private boolean mTransHeader;
	/**
	 * Time the profile data was last shown; the settings, friends and talks handlers ignore clicks
	 * within 1000 ms of it, e.g. data shown at t=5000 and a tap at t=5600 gives 600 < 1000, so
	 * nothing happens.
	 */
	private long mLongContentDoneTime;

	/**
	 * The start tab travels in the arguments so it survives re-creation; pass START_TAB_STATS or
	 * START_TAB_PEOPLE.
	 */
	public static MeFragment newInstance(int startTab) {
		MeFragment fragment = new MeFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_START_TAB, startTab);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = (ViewGroup) inflater.inflate(R.layout.frag_me, container,
				false);
		mTop = view.findViewById(R.id.top);
		mPhotoChangerPicker = new PhotoChangerPicker(this, this);

		// The activity's header view is measured here; its height is only meaningful if that
		// header has already been laid out.
		View header = getActivity().findViewById(R.id.header);
		mHeaderHeight = header.getHeight();

		mTabsLine = view.findViewById(R.id.tabs);
		// The tabs stay invisible until onLoadContentDone, so no tab can be clicked before mMe is
		// set.
		mTabsLine.setVisibility(View.INVISIBLE);

		mContainer = (ViewGroup) view.findViewById(R.id.content_scroller);
		// At this point getView() is still null, because the view is only handed back below, so
		// loadContent skips its loading-state toggling and just starts the request.
		loadContent();

		((App) getActivity().getApplication()).trackScreen("Me");

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker gets the result first, since it started the camera or gallery activity that
		// produces it.
		mPhotoChangerPicker.handleOnActivityResult(requestCode, resultCode,
				data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		if (getView() != null) {
			ProfileImageView photo = (ProfileImageView) getView()
					.findViewById(R.id.photo);
			// The mask is re-applied on every resume, when a view exists, because the photo may
			// have been swapped while the fragment was hidden.
			photo.forceUpdateMask();
		}
	}

	@Override
	public void onPhotoPickDone(String fileName) {
		// Both the round photo and the blurred background show the same image, so every update
		// touches the pair.
		int[] images = { R.id.photo, R.id.bg_image };
		for (int i = 0; i < images.length; i++) {
			ImageView image = (ImageView) getView().findViewById(images[i]);
			// Bypassing the memory cache keeps a bitmap cached earlier for this file from being
			// shown in place of the newly picked one.
			ImageLoader.with(getActivity()).load(new File(fileName))
					.skipMemoryCache().into(image);
		}
	}

	@Override
	public void onPhotoUploadStarted() {
		// These views are looked up in onLoadContentDone, so upload callbacks depend on the
		// profile having loaded first.
		mPhotoUploadProgress.setVisibility(View.VISIBLE);
		mCameraButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPhotoUploadFinished(boolean success) {
		mPhotoUploadProgress.setVisibility(View.INVISIBLE);
		mCameraButton.setVisibility(View.VISIBLE);

		// Update my data
		if (getActivity() != null) {
			GetMe getMe = new GetMe(getActivity());
			getMe.setListener(new APIMethod.APIMethodListener() {

				@Override
				public void onPreCall() {

				}

				@Override
				public void onPostCall(APIMethod method) {
					if (getView() == null) {
						return;
					}

					// TODO: update my profields
					GetMe getMe = (GetMe) method;
					if (getMe.hasError() == false) {
						Me me = getMe.getResult();
					}
				}

				@Override
				public void onCancelled() {

				}
			});
			getMe.call();
		}
	}

	public void refresh(int startTab) {
		// Overwriting the argument is what makes the reload open on the new tab, because initPager
		// reads it again after the fetch completes.
		getArguments().putInt(ARG_START_TAB, startTab);
		loadContent();
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		// The first call only sets the flag and leaves the header background untouched; every
		// later call clears it to no background.
		if (mTransHeader == false) {
			mTransHeader = true;
		} else {
			getHeader().setBackgroundResource(0);
		}
		getHeader().showActionButton(true, R.drawable.header_home_icon,
				new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						// The home icon triggers the activity's back handling instead of
						// navigating directly.
						getActivitySafe().onBackPressed();
					}
				});
		getHeader().showActionButton2(true, R.drawable.action_settings,
				new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						if (System.currentTimeMillis() - mLongContentDoneTime >= 1000) {
							switchToFragment(SettingsFragment.newInstance());
						}
					}
				});
		getHeader().showNotificationCount(true);
		getHeader().setTitle(R.string.me, false);

		if (getView() != null) {
			ProfileImageView photo = (ProfileImageView) getView()
					.findViewById(R.id.photo);
			photo.forceUpdateMask();
		}
	}

	@Override
	protected void handleOnResume(Object resumeData) {
		Logger.l("handleOnResume MeFragment");
		if (resumeData == null) {
			return;
		}
		if (resumeData instanceof TalkItem) {
			Logger.l("return from comment");
		} else if (resumeData instanceof QuestionsEditBaseFragment.QuestionEditResult) {
			QuestionsEditBaseFragment.QuestionEditResult data = (QuestionsEditBaseFragment.QuestionEditResult) resumeData;
			// Only a challenge edit that produced a share image URL opens the share flow.
			if (data.mChallenge && TextUtils.isEmpty(data.mShareImageURL) == false) {
				((MainActivity) getActivity()).shareChallenge(data.mShareImageURL);
			}
		}
	}

	/**
	 * Sizes the background image to 45% of the fragment's height and gives the overlay the same
	 * size, e.g. a 1600 px tall view gives a 720 px image; it must run after layout, or the height
	 * reads as 0.
	 */
	private void resizeUI(View view) {
		int h = view.getHeight();
		View bgImage = view.findViewById(R.id.bg_image);
		RelativeLayout.LayoutParams imageContainerLP = (RelativeLayout.LayoutParams) bgImage
				.getLayoutParams();
		imageContainerLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
		imageContainerLP.height = (int) (h * .45f);
		bgImage.setLayoutParams(imageContainerLP);

		View bgImageOverlay = view.findViewById(R.id.bg_image_overlay);
		RelativeLayout.LayoutParams bgImageOverlayLP = (RelativeLayout.LayoutParams) bgImageOverlay
				.getLayoutParams();
		bgImageOverlayLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
		bgImageOverlayLP.height = imageContainerLP.height;
		bgImageOverlay.setLayoutParams(bgImageOverlayLP);
	}

	/**
	 * Shows the loading view and hides the content, when the view exists, then fetches the
	 * profile; each failure offers a retry that calls this method again, so retries repeat until
	 * one succeeds or the user leaves.
	 */
	private void loadContent() {
		if (getView() != null) {
			getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.top).setVisibility(View.GONE);
			mContainer.setVisibility(View.GONE);
			if (mTabsCopyLine != null) {
				mTabsCopyLine.setVisibility(View.GONE);
			}
		}

		GetMe getMe = new GetMe(getActivity());
		getMe.setListener(new APIMethod.APIMethodListener() {

			@Override
			public void onPreCall() {

			}

			@Override
			public void onPostCall(APIMethod method) {
				// The request may finish after the view is destroyed; touching views then would
				// fail, so the result is dropped.
				if (getView() == null) {
					return;
				}

				getView().findViewById(R.id.loading)
						.setVisibility(View.GONE);

				GetMe getMe = (GetMe) method;
				if (getMe.hasError() || getMe.getResult() == null) {
					showDefaultErrorMessage(new Runnable() {

						@Override
						public void run() {
							loadContent();
						}
					});
				} else {
					onLoadContentDone(getMe.getResult());
				}
			}

			@Override
			public void onCancelled() {
			}

		});
		getMe.call();
	}

	private void removeItem(View view, FeedItem item, int removeType) {
	}

	private void updatePhoto() {
		int[] images = { R.id.photo, R.id.bg_image };
		for (int i = 0; i < images.length; i++) {
			ImageView image = (ImageView) getView().findViewById(images[i]);

			try {
				// A locally saved profile.jpg takes precedence over the server image.
				File file = FileUtils.getOutputMediaFile(getActivity(),
						"profile.jpg");

				// Only read the bounds to see whether a local profile image exists
				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
				// A width of 0 or less means the file is missing or not a decodable image, so the
				// server image is used instead.
				if (ops.outWidth <= 0) {
					// Requests an image sized to 35% of the screen width, e.g. 1080 px wide gives
					// 378 px.
					int cardWidth = (int) (ViewUtils.getScreenSize(
							getActivity()).x * .35f);
					String imageURL = Globals.getInstance().getUserImage(
							getActivity(), mMe.getObdarexId(),
							mMe.getUserImage(), cardWidth);
					// The photo click handler reads this tag as the image to open.
					image.setTag(imageURL);
					ImageLoader.with(getActivity()).load(imageURL)
							.error(R.drawable.placeholder_pic).into(image);
				} else {
					image.setTag(file.getAbsolutePath());
					ImageLoader.with(getActivity()).load(file)
							.error(R.drawable.placeholder_pic).into(image);
				}
			} catch (Exception e) {

			}
		}
	}

	private void onLoadContentDone(Me me) {
		// Recorded first so that the one-second click guard counts from the moment the content
		// appears.
		mLongContentDoneTime = System.currentTimeMillis();
		getHeader().setBackgroundResource(0);
		resizeUI(getView());
		mTop.setVisibility(View.VISIBLE);
		mTabsLine.setVisibility(View.VISIBLE);
		mContainer.setVisibility(View.VISIBLE);
		// Order matters: initPager must set mMe and mCurrTab before switchTab uses them, and the
		// tabs must exist before they are shown.
		initTabs(getView());
		initPager(getView(), me);
		// On this first switch prevTab equals the start tab, so a stats start never runs the
		// shrink-back meant for leaving the items tab.
		switchTab(mCurrTab, mMe);
		initActionButtons(mTop, me);

		updatePhoto();
		getView().findViewById(R.id.photo).setOnClickListener(
				new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						// The tag holds either a URL or a local file path, set by updatePhoto.
						String imageURL = (String) v.getTag();
						Intent intent = new Intent(getActivity(),
								PhotoViewActivity.class);
						intent.putExtra("image_filename", imageURL);
						intent.putExtra("selectable", false);
						startActivity(intent);
						getActivity().overridePendingTransition(
								android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});

		((ProfileImageView) getView().findViewById(R.id.photo)).setStroke(true);

		mPhotoUploadProgress = getView().findViewById(
				R.id.photo_upload_progress);

		mCameraButton = getView().findViewById(R.id.camera);
		mCameraButton.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				mPhotoChangerPicker.showPicker();
			}
		});
	}

	/**
	 * Reads the start tab from the arguments and stores the profile; the view parameter is not
	 * read.
	 */
	private void initPager(View view, Me me) {
		mCurrTab = getArguments().getInt(ARG_START_TAB);
		mMe = me;
	}

	/**
	 * Builds the stats view by hand and wraps it in a ScrollView, handing that scroller to the
	 * stats fragment; the layout reversal runs only when coming from the items tab, whose switch
	 * enlarged the container.
	 */
	private void switchToStatsFragment(boolean returnFromMyItems) {
		MeStatsFragment stats = MeStatsFragment.newInstance(mMe);
		stats.setActivity(getActivitySafe());
		View view = stats.onCreateView(LayoutInflater.from(getActivitySafe()),
				null, null);
		stats.onViewCreated(view, null);

		mContainer.removeAllViews();
		ScrollView scroller = new ScrollView(getActivitySafe());
		scroller.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		scroller.addView(view);
		stats.setScroller(scroller);
		mContainer.addView(scroller);

		if (returnFromMyItems) {
			// Undoes the growth done for the items tab by taking the tabs, top and header heights
			// back off, e.g. 1300 - (100 + 500 + 100) = 600.
			int h = mContainer.getHeight() - (mTabsLine.getHeight() + mTop.getHeight()
					+ getHeader().getHeight());

			mContainer.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, h));
			// Moves the tab line back below the top area, puts the container under it, and fades
			// the top area in, all over 200 ms.
			ViewPropertyAnimator.animate(mTabsLine).y(mTop.getHeight())
					.setDuration(200).start();
			ViewPropertyAnimator
					.animate(mContainer)
					.y(mTop.getHeight() + mTabsLine.getHeight())
					.setDuration(200).start();
			ViewPropertyAnimator.animate(mTop).alpha(1.f).setDuration(200)
					.start();
		}
	}

	/**
	 * Builds the user's own feed view by hand, with 40 dp of bottom padding, then slides the tabs
	 * up to the header's bottom edge and fades the top area out so the feed gets the freed space.
	 */
	private void switchToMeItemsFragment() {
		FeedFragment myItems = FeedFragment.newInstance(1);
		myItems.setActivity(getActivitySafe());
		View view = myItems.onCreateView(
				LayoutInflater.from(getActivitySafe()), null, null);
		view.setPadding(0, 0, 0,
				ViewUtils.dipToPixels(getActivity(), 40));
		myItems.onViewCreated(view, null);

		mContainer.removeAllViews();
		mContainer.addView(view);

		int headerHeight = getHeader().getHeight();
		ViewPropertyAnimator.animate(mTabsLine).y(headerHeight)
				.setDuration(200).start();
		ViewPropertyAnimator.animate(mContainer).y(mTabsLine.getHeight() + headerHeight)
				.setDuration(200).start();
		// Grows the container by the tab line, top and header heights, e.g. 600 + 100 + 500 + 100
		// = 1300; switchToStatsFragment subtracts the same sum when switching back.
		int h = mContainer.getHeight() + mTabsLine.getHeight()
				+ mTop.getHeight() + headerHeight;
		mContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				h));
		ViewPropertyAnimator.animate(mTop).alpha(0.f).setDuration(200).start();
	}

	/**
	 * Remembers the previous tab so the stats switch knows whether to undo the items layout.
	 */
	private void switchTab(int tab, Me me) {
		int prevTab = mCurrTab;
		mCurrTab = tab;
		if (START_TAB_PEOPLE == mCurrTab) {
			switchToMeItemsFragment();
		} else {
			switchToStatsFragment(START_TAB_PEOPLE == prevTab);
		}
	}

	private void initTabs(View view) {
		mTabs = new TextView[2];

		mTabs[START_TAB_STATS] = (TextView) mTabsLine
				.findViewById(R.id.tab_all_feedbacks);
		mTabs[START_TAB_STATS].setTypeface(FontUtils.getFont(getActivity(),
				FontUtils.Font.REGULAR));
		mTabs[START_TAB_STATS].setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View arg0) {
				// Clicking the tab already shown does nothing, so the content is not rebuilt and
				// the animations are not repeated.
				if (mCurrTab != START_TAB_STATS) {
					switchTab(START_TAB_STATS, mMe);

					onTabClick(mTabs[START_TAB_STATS], mTabs[START_TAB_PEOPLE]);
				}
			}
		});

		mTabs[START_TAB_PEOPLE] = (TextView) mTabsLine
				.findViewById(R.id.tab_personal_feedbacks);
		mTabs[START_TAB_PEOPLE].setTypeface(FontUtils.getFont(getActivity(),
				FontUtils.Font.REGULAR));
		mTabs[START_TAB_PEOPLE].setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View arg0) {
				if (START_TAB_PEOPLE != mCurrTab) {
					switchTab(START_TAB_PEOPLE, mMe);

					onTabClick(mTabs[START_TAB_PEOPLE], mTabs[START_TAB_STATS]);
				}
			}
		});

		view.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

		// Highlights the tab named in the arguments; this only styles the tabs, and the content is
		// chosen by switchTab.
		if (getArguments().getInt(ARG_START_TAB) == START_TAB_STATS) {
			onTabClick(mTabs[START_TAB_STATS], mTabs[START_TAB_PEOPLE]);
		} else {
			onTabClick(mTabs[START_TAB_PEOPLE], mTabs[START_TAB_STATS]);
		}
	}

	/**
	 * The selected tab gets a solid white background with dark blue text; the other gets white at
	 * 0x22 alpha with white text.
	 */
	private void onTabClick(TextView tab, TextView otherTab) {
		tab.setBackgroundColor(0xffffffff);
		tab.setTextColor(getResources().getColor(R.color.dark_blue_1));

		otherTab.setBackgroundColor(0x22ffffff);
		otherTab.setTextColor(0xffffffff);
	}

	/**
	 * Both buttons share the one-second guard after content load before they open the contacts or
	 * inbox screen.
	 */
	private void initActionButtons(View view, Me me) {
		TextView friends = (TextView) view.findViewById(R.id.friends);
		friends.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		friends.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				if (System.currentTimeMillis() - mLongContentDoneTime >= 1000) {
					switchToFragment(ContactsFragment.newInstance());
				}
			}
		});

		TextView talks = (TextView) view.findViewById(R.id.talks);
		talks.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		talks.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				if (System.currentTimeMillis() - mLongContentDoneTime >= 1000) {
					switchToFragment(InboxFragment.newInstance());
				}
			}
		});
	}

	/**
	 * Callback pair for reporting whether any feedback exists.
	 */
	public static interface OnFeedbackStateListener {
		public void onNoFeedback();

		public void onHasFeedback();
	}
}

/*
 * Hosts the app's main screen. It picks a first fragment from the cached init response, then swaps
 * fragments into a container, either with a plain switch or with a 3D flip between rotating
 * containers. It also turns notification taps into screens built from API calls; the taps come
 * from the launching intent, from a new intent, or from the notifications screen result. Each API
 * listener hides the progress overlay, and most check isPaused before switching fragments.
 * mCurrContainerId, mPrevContainerId, mFlipping and mNewFlippedFragment are shared by flip,
 * flipContainers and the animation listener, so one flip must fully settle before the next can
 * start.
 */
package com.obdarex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.NewsItem;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.methods.WakeUp;
import com.obdarex.api.methods.obdarex.GetCustomBubbles;
import com.obdarex.api.methods.obdarex.GetExploreGame;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.user.GetFeedItem;
import com.obdarex.api.methods.user.UpdateUserLocation;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.fragments.ProfileFragment;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.obdarex.ui.fragments.feed.BubblesFragment;
import com.obdarex.ui.fragments.feed.ExploreGameFragment;
import com.obdarex.ui.fragments.feed.FeedFragment;
import com.obdarex.ui.fragments.feed.ItemFragment;
import com.obdarex.ui.fragments.signup.SignUpFragment;
import com.obdarex.ui.fragments.signup.UploadPhotoFragment;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.ui.views.Header;
import com.obdarex.utils.AnimationFactory;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.LoadInboxThread;
import com.obdarex.utils.LocationUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.lorlalia.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	/**
	 * Intent extra holding a NewsItem parcelable; when present, it is acted on in both onCreate
	 * and onNewIntent.
	 */
	public static final String EXTRA_NOTIFICATION = "notification";

	/**
	 * Boolean intent extra; when true on a new intent, initContent runs again, and for init status
	 * 3 it makes initContent show the feed instead of the photo upload screen.
	 */
	public static final String EXTRA_START_FROM_REGISTER = "start_from_register";

	/**
	 * Request code for NotificationActivity; a RESULT_OK result carries the chosen NewsItem under
	 * "result_news_item".
	 */
	public static final int REQUEST_SHOW_NOTIFICATIONS = 0;

	/**
	 * This and the next code are routed to the ProfileFragment stored in App under
	 * "profileFragment", which is removed from App when the result is delivered.
	 */
	public static final int REQUEST_ADD_CONTACT_TO_TALK = 10;

	public static final int REQUEST_ADD_CONTACT_TO_BUBBLE = 20;

	private Header mHeader;

	private View mLoading;

	/**
	 * True from the start of flip until the outgoing container's animation ends; while true,
	 * further flips are ignored.
	 */
	private boolean mFlipping;

	/**
	 * Ids handed out in turn to new flip containers. The counter starts at index 0, so the first
	 * flip uses container_1, the next container_2, then container, then container_1 again. A new
	 * id therefore always differs from both the current and the previous container's id.
	 */
	private int[] mContainerIds = new int[] {
			R.id.container_1,
			R.id.container_2,
			R.id.container
	};

	/**
	 * Index into mContainerIds of the id the next flip will use; it wraps modulo the array length.
	 */
	private int mContainerIdsCounter;

	/**
	 * Container the last flip animated away from; read by the inflation listener set in flip.
	 */
	private int mPrevContainerId;

	/**
	 * Container that switchFragment and getContainerHeight target; init starts it at
	 * R.id.container and each flip moves it to the new container.
	 */
	private int mCurrContainerId;

	/**
	 * Fragment committed by the current flip. While non-null it blocks new flips; it is cleared
	 * one second after the flip animation ends, once it has been passed to setRootFragment.
	 */
	private BaseFragment mNewFlippedFragment;

	private Handler mHandler;

	/**
	 * Lets the switch made by initContent from onNewIntent go through while the activity is still
	 * paused; the next three-argument switchFragment that passes clears it again.
	 */
	private boolean mIgnorePauseCheckForNewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mHandler = new Handler();
		FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.root), FontUtils.Font.REGULAR);
		AppsFlyerLib.sendTracking(getApplicationContext());
		// init must run before initContent, because it sets mCurrContainerId and mLoading, which
		// the first fragment switch and the progress overlay use.
		init();
		initContent();
		// Handled after the first screen is chosen, so a notification's screen opens on top of it.
		handleNotificationFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(EXTRA_START_FROM_REGISTER, false)) {
			// setIntent makes the register flag visible to getIntent inside initContent.
			setIntent(intent);
			mIgnorePauseCheckForNewFragment = true;
			initContent();
		}
		handleNotificationFromIntent(intent);
	}

	@Override
	protected void onDestroy() {
		((App) getApplication()).flushMixpanel();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		((App) getApplication()).getGCMManager().sendTokenToServer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the flip flag on every resume so a flip left unfinished before a pause cannot
		// keep later flips blocked.
		mFlipping = false;
		if (mHeader != null) {
			mHeader.updateNotificationCount(Pref.getPrefInt("unread_notifications"));
		}
		new GetCustomBubbles(this, 9).call();
		updateLocation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Pref.setPrefBoolean("show_start_obdarex_help", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session is given every result first, ahead of the request-code routing
		// below.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		if (requestCode == REQUEST_SHOW_NOTIFICATIONS) {
			if (RESULT_OK == resultCode && data != null) {
				NewsItem ni = (NewsItem) data.getParcelableExtra("result_news_item");
				handleNotificationClick(ni);
			}
		} else if (REQUEST_ADD_CONTACT_TO_TALK == requestCode || REQUEST_ADD_CONTACT_TO_BUBBLE == requestCode) {
			ProfileFragment pf = (ProfileFragment) ((App) getApplication()).removeObject("profileFragment");
			if (pf != null) {
				pf.onActivityResult(requestCode, resultCode, data);
			}
		} else if (BubblesFragment.REQUEST_BUBBLE == requestCode) {
			// Bubble results go to whichever fragment is current when the result arrives.
			BaseFragment fragment = getCurrFragment();
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is offered to the current fragment first. The activity acts only when the fragment
		// does not consume it and the loading overlay is hidden, so back is ignored during a
		// pending load. With one stack entry an exit confirmation replaces the pop.
		if (getCurrFragment() == null) {
			finish();
		} else if (!getCurrFragment().onBackPressed() && mLoading.getVisibility() != View.VISIBLE) {
			if (1 == getStackSize()) {
				showExitAlert();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onNotificationCounterUpdated(int count, String params, int type) {
		Logger.l("onNotificationCounterUpdated: " + count + ", params: " + params);
		Logger.l("isPaused=" + isPaused() + ",mHeader=" + mHeader);
		boolean ans = false;
		if (!isPaused() && mHeader != null) {
			ans = true;
			if (11 != type) {
				if (getCurrFragment() != null && (0 == count || getCurrFragment().shouldUpdateNotificationCounter(params))) {
					mHeader.updateNotificationCount(count);
					Pref.setPrefInt("unread_notifications", count);
				}
			}
			FeedFragment feed = getFeedFragment();
			if (feed != null && params != null && 11 == type) {
				feed.showNewPostsNotification();
			}
		}
		return ans;
	}

	/**
	 * Marks the current intent as coming from registration, so for status 3 initContent places the
	 * feed in R.id.container instead of the photo upload screen.
	 */
	public void handleSignupDone() {
		getIntent().putExtra(EXTRA_START_FROM_REGISTER, true);
		initContent();
	}

	/**
	 * When no session is active, a cached Facebook session is tried first; if none can be
	 * restored, the share silently does nothing.
	 */
	public void shareChallenge(final String shareImageURL) {
		if (Session.getActiveSession() == null) {
			Session.openActiveSessionFromCache(this);
			if (Session.getActiveSession() != null) {
				doFacebookShare(shareImageURL);
			}
		} else {
			doFacebookShare(shareImageURL);
		}
	}

	/**
	 * Shows the view with id hintLayer and hides it again on its first tap; an id that is not
	 * found does nothing.
	 */
	public void showHint(int hintLayer) {
		View v = findViewById(hintLayer);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
		}
	}

	public void loadProfile(String obdarexId, final String caller) {
		// Only other users are loaded; passing the user's own id returns without showing progress
		// or calling the API.
		if (!Pref.isMyObdarexId(obdarexId)) {
			showProgress(true);
			GetProfile getProfile = new GetProfile(this, obdarexId);
			getProfile.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					showProgress(false);
					// The switch is skipped when the response arrives after a pause, which avoids
					// a fragment transaction on a stopped activity.
					if (!isPaused()) {
						GetProfile gp = (GetProfile) method;
						if (!gp.hasError()) {
							ObdarexProfile profile = gp.getResponse();
							ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(profile);
							switchFragment(fragment);
						}
					}
				}

				@Override
				public void onCancelled() {
				}
			});
			getProfile.call();
		}
	}

	/**
	 * Height of the current container in pixels, or 0 when the view is not found or not yet laid
	 * out.
	 */
	public int getContainerHeight() {
		int ans = 0;
		View v = findViewById(mCurrContainerId);
		if (v != null) {
			ans = v.getHeight();
		}
		return ans;
	}

	public void switchFragment(BaseFragment fragment) {
		// Because of this check, a paused activity never switches through this overload, even with
		// mIgnorePauseCheckForNewFragment set.
		if (!isPaused()) {
			switchFragment(fragment, R.anim.slide_in, R.anim.slide_out);
		}
	}

	public void switchFragment(BaseFragment fragment, int inAnim, int outAnim) {
		// A ObdarexFragment is never shown; it is replaced by FeedFragment.newInstance(2).
		if (fragment instanceof ObdarexFragment) {
			fragment = FeedFragment.newInstance(2);
		}
		// The ignore flag is one-shot. doSwitchFragment gets 1 when inAnim is non-zero and 0
		// otherwise, so initContent's calls with 0, 0 pass 0.
		if (mIgnorePauseCheckForNewFragment || !isPaused()) {
			mIgnorePauseCheckForNewFragment = false;
			doSwitchFragment(fragment, mCurrContainerId, inAnim != 0 ? 1 : 0);
		}
	}

	public boolean isFlipping() {
		return mFlipping;
	}

	/**
	 * Shows fragment in a fresh container through a flip animation. Ignored while paused, while a
	 * flip animates, or until the previously flipped fragment has become the root fragment.
	 */
	public void flip(BaseFragment fragment) {
		if (!isPaused() && !mFlipping && mNewFlippedFragment == null) {
			mFlipping = true;
			Pref.setPrefInt("hint_flip_shown_count", 3);
			ViewGroup root = (ViewGroup) findViewById(R.id.root);
			// remove the container left over from the previous flip
			for (int i = 0; i < root.getChildCount(); i++) {
				View child = root.getChildAt(i);
				// Containers are tagged true by flipContainers when they are animated away, so
				// this finds the one hidden by the last flip.
				if (child.getTag() != null && (Boolean) child.getTag() == true) {
					root.removeView(child);
					break;
				}
			}
			int newContainerId = mContainerIds[mContainerIdsCounter];
			mContainerIdsCounter = (mContainerIdsCounter + 1) % mContainerIds.length;
			FrameLayout newContainer = new FrameLayout(this);
			newContainer.setId(newContainerId);
			// -1 is MATCH_PARENT for both width and height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
			newContainer.setLayoutParams(lp);
			// Index 1 puts the container right after the root's first child in drawing order.
			root.addView(newContainer, 1);
			fragment.setOnFragmentInflatedListener(new BaseFragment.OnFragmentInflatedListener() {
				@Override
				public void onFragmentInflated(View view) {
					// Runs only after the transaction executes, which is after the id assignments
					// below, so these ids name the old and the new container.
					flipContainers(findViewById(mPrevContainerId), findViewById(mCurrContainerId));
				}
			});
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(newContainer.getId(), fragment);
			ft.commit();
			mNewFlippedFragment = fragment;
			mPrevContainerId = mCurrContainerId;
			mCurrContainerId = newContainer.getId();
		}
	}

	public Header getHeader() {
		return mHeader;
	}

	public void showProgress(boolean show) {
		Logger.l("showProgress: " + show);
		// While visible, the overlay also blocks back presses and, through the listener set in
		// init, swallows taps.
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Chooses the first screen from the init response that App holds under "init_response". Status
	 * 4 shows the feed. Status 3 shows the photo upload screen, unless the intent carries the
	 * register flag, in which case the feed replaces R.id.container. Any other status shows the
	 * upload screen when only the photo is missing, otherwise sign-up.
	 */
	private void initContent() {
		UserInit.UserInitResponse initResponse = (UserInit.UserInitResponse) ((App) getApplication()).getObject("init_response");
		if (initResponse == null) {
			// something's wrong... restart the app
			restartApp();
		} else if (4 == initResponse.getStatus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			switchFragment(FeedFragment.newInstance(2), 0, 0);
		} else if (3 == initResponse.getStatus()) {
			if (!getIntent().getBooleanExtra(EXTRA_START_FROM_REGISTER, false)) {
				switchFragment(UploadPhotoFragment.newInstance(), 0, 0);
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				replaceFragment(R.id.container, FeedFragment.newInstance(2), 0);
			}
		} else {
			// init and signup
			if (initResponse.isPhotoUploadMissingOnly()) {
				switchFragment(UploadPhotoFragment.newInstance(), 0, 0);
			} else {
				switchFragment(SignUpFragment.newInstance(), 0, 0);
			}
		}
	}

	/**
	 * getLastLocation runs on a background thread; afterwards the static LocationUtils.mLat and
	 * mLng are read and sent from the UI thread.
	 */
	private void updateLocation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocationUtils.getLastLocation(MainActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendUserLocation(LocationUtils.mLat, LocationUtils.mLng);
					}
				});
			}
		}).start();
	}

	private void sendUserLocation(float lat, float lng) {
		UpdateUserLocation updateRequest = new UpdateUserLocation(this, lat, lng);
		updateRequest.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				Logger.l("update location done");
			}

			@Override
			public void onCancelled() {
			}
		});
		updateRequest.call();
	}

	private void handleNotificationFromIntent(Intent intent) {
		Logger.l("handleNotificationFromIntent");
		if (intent.hasExtra(EXTRA_NOTIFICATION)) {
			NewsItem ni = (NewsItem) intent.getParcelableExtra(EXTRA_NOTIFICATION);
			if (ni != null) {
				handleNotificationClick(ni);
			}
		}
	}

	/**
	 * Yes finishes the activity; No only dismisses the dialog.
	 */
	private void showExitAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_popup);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Runs a 400 ms left-right flip with accelerate-decelerate easing: anim[0] on the outgoing
	 * view and anim[1] on the incoming one. Only the outgoing animation has a listener, and that
	 * listener finishes the flip.
	 */
	private void flipContainers(View fromView, View toView) {
		Animation[] anim;
		// mark the outgoing container so the next flip removes it
		fromView.setTag(true);
		anim = AnimationFactory.flipAnimation(fromView, toView, AnimationFactory.FlipDirection.LEFT_RIGHT, 400L, null);
		anim[0].setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
		anim[1].setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
		anim[0].setAnimationListener(new FlipContainerAnimationListener(fromView));
		fromView.startAnimation(anim[0]);
		toView.startAnimation(anim[1]);
	}

	private void init() {
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setOnHeaderEventListener(new Header.OnHeaderEventListener() {
			@Override
			public void onHeaderEvent(int event) {
				// Header event 2 opens the notifications screen; every other event is ignored.
				switch (event) {
					case 2:
						showNotifications();
						break;
					default:
						break;
				}
			}
		});
		mCurrContainerId = R.id.container;
		mLoading = findViewById(R.id.loading);
		// swallow clicks while the loading overlay is shown
		mLoading.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
			}
		});
	}

	private void showNotifications() {
		startActivityForResult(new Intent(this, NotificationActivity.class), REQUEST_SHOW_NOTIFICATIONS);
		// A 0, 0 transition opens the screen without animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * Dispatches on NewsItem type. Types 0, 1, 6 and 10 open a feed item; 2 opens a chat; 3 to 5
	 * open a profile. Types 7 and 11 restart this activity with the register flag after 600 ms; 12
	 * calls wake-up; 8, 9 and 13 open a game. Other types do nothing.
	 */
	private void handleNotificationClick(NewsItem ni) {
		Logger.l(ni.toString());
		switch (ni.getType()) {
			case 0:
			case 1:
			case 6:
			case 10:
				handleShowItem(ni);
				break;
			case 2:
				handleMessageNotification(ni);
				break;
			case 3:
			case 4:
			case 5:
				handleProfileNotification(ni);
				break;
			case 7:
			case 11:
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra(EXTRA_START_FROM_REGISTER, true);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, 600L);
				break;
			case 12:
				doWakeup();
				break;
			case 8:
			case 9:
			case 13:
				handlePlayGame(ni);
				break;
			default:
				break;
		}
	}

	/**
	 * Non-empty response fields update the API base URL and the stored "profile_url" and
	 * "video_url"; after that, a server message dialog may follow.
	 */
	private void doWakeup() {
		showProgress(true);
		WakeUp wakeUp = new WakeUp(this);
		wakeUp.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				showProgress(false);
				WakeUp.WakeUpResponse response = ((WakeUp) method).getResponse();
				if (response != null) {
					String baseUrl = response.getBaseURL();
					if (!TextUtils.isEmpty(baseUrl)) {
						APIMethod.updateBaseURL(baseUrl);
					}
					String profileURL = response.getProfileURL();
					if (!StringUtils.isEmpty(profileURL)) {
						Pref.setPrefString("profile_url", profileURL);
					}
					String videoURL = response.getVideoURL();
					if (!StringUtils.isEmpty(videoURL)) {
						Pref.setPrefString("video_url", videoURL);
					}
					processWakeupResponseActions(response);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		wakeUp.call();
	}

	/**
	 * Nothing is shown when paused or when the message is empty. Each button array is read as
	 * index 0 for the label and index 1 for the value handed to UpdateDialogAction.
	 */
	private void processWakeupResponseActions(WakeUp.WakeUpResponse response) {
		if (!isPaused()) {
			String message = response.getMessage();
			if (!StringUtils.isEmpty(message)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(message);
				String[] downloadButton = response.getDownloadButton();
				if (downloadButton != null) {
					builder.setPositiveButton(downloadButton[0], new UpdateDialogAction(downloadButton[1]));
				}
				String[] skipButton = response.getSkipButton();
				if (skipButton != null) {
					builder.setNegativeButton(skipButton[0], new UpdateDialogAction(skipButton[1]));
				}
				builder.show();
			}
		}
	}

	private void handleShowItem(final NewsItem ni) {
		// With no item id, the notifications screen opens instead of a single item.
		if (TextUtils.isEmpty(ni.getItemId())) {
			startActivityForResult(new Intent(this, NotificationActivity.class), REQUEST_SHOW_NOTIFICATIONS);
			overridePendingTransition(0, 0);
		} else {
			showProgress(true);
			GetFeedItem getItem = new GetFeedItem(this, ni.getItemId());
			getItem.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					showProgress(false);
					if (!isPaused()) {
						GetFeedItem gp = (GetFeedItem) method;
						if (gp.hasError()) {
							handleGetProfileError();
						} else {
							FeedItem item = gp.getItem();
							String contextString = ni.getContent();
							// The item carries the notification's content and user id as its
							// context before ItemFragment shows it.
							item.setContextString(contextString);
							item.setContextUser(ni.getObdarexId());
							switchFragment(ItemFragment.newInstance(item));
						}
					}
				}

				@Override
				public void onCancelled() {
				}
			});
			getItem.call();
		}
	}

	private void handleBubbleNotification(NewsItem ni) {
		if (!StringUtils.isEmpty(ni.getObdarexId())) {
			try {
				Intent intent = new Intent(MainActivity.this, BubbleGameActivity.class);
				intent.putExtra("obdarex_id", ni.getObdarexId());
				intent.putExtra("explore_id", ni.getExploreId());
				intent.putExtra("send_bubbles", true);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} catch (Exception e) {
				Logger.l(e);
			}
		}
	}

	/**
	 * Loads the inbox on a LoadInboxThread and opens a chat for the first item whose friend id
	 * equals the notification's id; if none matches, nothing opens. The caller name is the current
	 * fragment's class, or ObdarexFragment's class name when there is none.
	 */
	private void handleMessageNotification(final NewsItem ni) {
		if (!TextUtils.isEmpty(ni.getObdarexId())) {
			showProgress(true);
			LoadInboxThread loader = new LoadInboxThread(this);
			loader.setOnLoadInboxDoneListener(new LoadInboxThread.OnLoadInboxDoneListener() {
				@Override
				public void onLoadInboxDoneListener(ArrayList<InboxItem> items) {
					showProgress(false);
					if(!isPaused()) {
						String obdarexId = ni.getObdarexId();
						for (InboxItem item : items) {
							if (obdarexId.equals(item.getFriendObdarexId())) {
								String callerName = ObdarexFragment.class.getName();
								if (getCurrFragment() != null) {
									callerName = getCurrFragment().getClass().getName();
								}
								switchFragment(TalkFragment.newInstance(item, callerName, null, null));
								break;
							}
						}
					}
				}
			});
			loader.start();
		}
	}

	private void handleProfileNotification(final NewsItem ni) {
		if (!StringUtils.isEmpty(ni.getObdarexId())) {
			showProgress(true);
			GetProfile getProfile = new GetProfile(this, ni.getObdarexId());
			getProfile.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					showProgress(false);
					if (!isPaused()) {
						GetProfile gp = (GetProfile) method;
						if (!gp.hasError()) {
							ObdarexProfile profile = gp.getResponse();
							String callerName = ObdarexFragment.class.getName();
							if (getCurrFragment() != null) {
								callerName = getCurrFragment().getClass().getName();
							}
							ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(profile);
							// When the current screen already shows a profile with the same id,
							// the method returns without stacking a duplicate.
							if (getCurrFragment() != null && callerName.equals(ContactDetailsFragment.class.getName())) {
								ObdarexProfile prevProfile = ((ContactDetailsFragment) getCurrFragment()).getProfile();
								if (prevProfile != null && prevProfile.getObdarexId().equals(profile.getObdarexId())) {
									// the same profile is already shown, don't switch
									return;
								}
							}
							switchFragment(fragment);
						} else {
							handleGetProfileError();
						}
					}
				}

				@Override
				public void onCancelled() {
				}
			});
			getProfile.call();
		}
	}

	private void handlePlayGame(final NewsItem ni) {
		if (!StringUtils.isEmpty(ni.getExploreId())) {
			showProgress(true);
			int gameSource = 0;
			// Types 8, 9 and 13 map to game sources 3, 2 and 1; any other type keeps 0.
			switch (ni.getType()) {
				case 8:
					gameSource = 3;
					break;
				case 9:
					gameSource = 2;
					break;
				case 13:
					gameSource = 1;
					break;
				default:
					break;
			}
			GetExploreGame getExplore = new GetExploreGame(this, ni.getExploreId(), gameSource, null);
			getExplore.setListener(new APIMethod.APIMethodListener() {
				@Override
				public void onPreCall() {
				}

				@Override
				public void onPostCall(APIMethod method) {
					showProgress(false);
					GetExploreGame getExplore = (GetExploreGame) method;
					// Expired packs open nothing. A pack with questions opens the game directly;
					// one with zero questions first goes through loadFeedItem with the same
					// explore id.
					if (!getExplore.hasError() && getExplore.getResult() != null) {
						PackCard pc = getExplore.getResult();
						if (!pc.isExpired()) {
							if (pc.getQuestionsCount() > 0) {
								pc.setObdarexId(getExplore.getResult().getItemOwner());
								pc.setItemId(ni.getExploreId());
								ExploreGameFragment gameFragment = ExploreGameFragment.newInstance(pc, null, getExplore.getGameSource());
								switchFragment(gameFragment);
							} else {
								pc.setObdarexId(getExplore.getResult().getItemOwner());
								pc.setItemId(ni.getExploreId());
								loadFeedItem(pc, getExplore.getGameSource(), ni.getExploreId());
							}
						}
					}
				}

				@Override
				public void onCancelled() {
				}
			});
			getExplore.call();
		}
	}

	/**
	 * Fetches the feed item for exploreId, adds pc's answers to its stats, and opens the game with
	 * both; on error, only the overlay is hidden.
	 */
	private void loadFeedItem(final PackCard pc, final int gameSource, String exploreId) {
		showProgress(true);
		GetFeedItem get = new GetFeedItem(this, exploreId);
		get.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				showProgress(false);
				if (!method.hasError()) {
					FeedItem fi = ((GetFeedItem) method).getItem();
					fi.addAnswerStats(pc.getAnswers());
					ExploreGameFragment gameFragment = ExploreGameFragment.newInstance(pc, fi, gameSource);
					switchFragment(gameFragment);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		get.call();
	}

	private void handleGetProfileError() {
	}

	/**
	 * Opens the Facebook feed dialog with a fixed name text, the image URL as link and scrape set
	 * to true; the completion result is only logged.
	 */
	private void doFacebookShare(String imageURL) {
		if (!isPaused()) {
			Bundle params = new Bundle();
			params.putString("name", "Lets see if you get me! quizapp.example #quizapp");
			params.putString("link", imageURL);
			params.putBoolean("scrape", true);
			Logger.l("publish: " + params);
			WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(MainActivity.this, Session.getActiveSession(), params)).build();
			requestsDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					Logger.l("x");
				}
			});
			requestsDialog.show();
		}
	}

	private class ConnectCallback implements Session.StatusCallback {

		private Runnable mRunnable;

		public ConnectCallback(Runnable runnable) {
			mRunnable = runnable;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Logger.l("call: " + session + ", state=" + state + ",e=" + exception);
			if (session != null && session.isOpened()) {
				mRunnable.run();
			}
		}
	}

	/**
	 * Hides the outgoing view and clears mFlipping when its animation ends. One second later it
	 * hands the flipped fragment to setRootFragment and clears mNewFlippedFragment, which is what
	 * finally lets the next flip start.
	 */
	private class FlipContainerAnimationListener implements Animation.AnimationListener {

		private View mView;

		public FlipContainerAnimationListener(View fromView) {
			mView = fromView;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mView.setVisibility(View.GONE);
			mFlipping = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setRootFragment(mNewFlippedFragment);
					mNewFlippedFragment = null;
				}
			}, 1000L);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Opens mValue as a URI with ACTION_VIEW and finishes the activity; an empty value leaves the
	 * activity running.
	 */
	private class UpdateDialogAction implements DialogInterface.OnClickListener {

		private String mValue;

		public UpdateDialogAction(String value) {
			mValue = value;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!TextUtils.isEmpty(mValue)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mValue));
				startActivity(intent);
				finish();
			}
		}
	}
}

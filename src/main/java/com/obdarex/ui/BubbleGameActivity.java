/*
 * Runs a word-picking screen: onCreate wires up the floating bubbles and the buttons, then either
 * uses a cached user or fetches one with GetUser while a loading overlay covers the content. Once
 * the user is known, updateContact fills in the header and images and seeds mBubbles from
 * EXTRA_EXISTING_BUBBLES. Bursting a bubble calls addValue, which appends a chip to the mValues
 * layout, so mBubbles and the chips stay in the same order; tapping a chip puts the word back into
 * the bubbles view. Done goes through sendBubbleDetails, then the optional server call, then an
 * optional 1.5 second summary overlay, and finally closes the screen.
 */
package com.obdarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.methods.obdarex.SetItemBubble;
import com.obdarex.api.methods.user.GetUser;
import com.obdarex.ui.views.BubblesView;
import com.obdarex.ui.views.FlowLayout;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

/**
 * Lets the user pick words from floating bubbles for the user in EXTRA_OBDAREX_ID. Picks go into
 * mBubbles, which holds at most mMaxBubbleCount entries. Done returns them as RESULT_BUBBLES and,
 * unless EXTRA_SEND_BUBBLES is false, also sends them with SetItemBubble.
 */
public class BubbleGameActivity extends BaseActivity {
	
	public static final String EXTRA_IS_FRIEND = "is_friend";
	public static final String EXTRA_BUBBLES = "bubbles";
	public static final String EXTRA_IMAGE = "image";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_OBDAREX_ID = "obdarex_id";
	public static final String EXTRA_EXISTING_BUBBLES = "existing_bubbles";
	public static final String RESULT_BUBBLES = "result_bubbles";
	public static final String EXTRA_SEND_BUBBLES = "send_bubbles";
	public static final String EXTRA_ALLOW_EMPTY_BUBBLES = "allow_empty_bubbles";
	public static final String EXTRA_SHOW_DONE_POPUP = "show_done_popup";
	public static final String EXTRA_EXPLORE_ID = "explore_id";
	public static final String EXTRA_FEED_ITEM = "feed_item";
	
	public static final String BUBBLE_INDICIES_FRIEND = "friends";
	public static final String BUBBLE_INDICIES_FI = "first_impression";
	public static final String BUBBLE_PHOTO_FEEDBACK = "photofeedback";
	
	/**
	 * Used unless EXTRA_FEED_ITEM supplies its own limit through getMaxBubbles.
	 */
	private static final int DEFAULT_MAX_BUBBLE_COUNT = 5;
	
	private LayoutInflater mInfalter;
	private ArrayList<BubbleOption> mBubbles;	
	private BubblesView mBubblesView;
	private FlowLayout mValues;
	private View mLoading;
	private Handler mHandler;
	private ObdarexUser mUser;
	private String mBackgroundURL;
	/**
	 * Cap on picks; when a new word would go over it, addValue drops the oldest pick first.
	 */
	private int mMaxBubbleCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bubble_game);
		
		mMaxBubbleCount = DEFAULT_MAX_BUBBLE_COUNT;
		mHandler = new Handler();
		mInfalter = LayoutInflater.from(this);
		
		mLoading = findViewById(R.id.loading); 
		// An empty click handler makes the loading overlay take every tap, so the views under it
		// cannot be touched while a request runs.
		mLoading.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View button) {
			}
		});
		
		findViewById(R.id.enlarge_btn).setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// mBackgroundURL stays null until updateContact runs, so this button does nothing
				// before the user has loaded.
				if(mBackgroundURL != null) {
					Intent intent = new Intent(BubbleGameActivity.this, PhotoViewActivity.class);
					intent.putExtra("image_filename", mBackgroundURL);
					intent.putExtra("selectable", false);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		TextView title = (TextView)findViewById(R.id.popup_title);
		title.setTypeface(FontUtils.getFont(this, FontUtils.Font.COND_BOLD));
		
		// Bubbles must exist before the user path below, because initValues removes pre-chosen
		// words from mBubblesView.
		initBubbles();
		
		initActionButtons();
		
		App application = (App) getApplication();
		application.trackScreen("Bubbling");
		
		String obdarexId = getIntent().getStringExtra(EXTRA_OBDAREX_ID);
		// A cache hit shows the content at once; a miss hides it and waits for the GetUser
		// callback.
		mUser = GetUser.getCachedUser(obdarexId);
		
		if (mUser==null) {
			loadUserDetails(obdarexId);
		}
		else {
			onUserLoaded();
		}
		
		FeedItem feedItem = (FeedItem)getIntent().getParcelableExtra(EXTRA_FEED_ITEM);
		if(feedItem != null) {
			mMaxBubbleCount = feedItem.getMaxBubbles();
		}
	}
	
	private void onUserLoaded() {
		mLoading.setVisibility(View.GONE);
		findViewById(R.id.content).setVisibility(View.VISIBLE);
		
		updateContact();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void updateContact() {
		initValues();
		
		TextView title = (TextView) findViewById(R.id.my_first_impression);
		title.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		String titleText = getIntent().getStringExtra(EXTRA_TITLE);
		if (StringUtils.isEmpty(titleText)) {
			title.setVisibility(View.GONE);
		} else {
			// Long titles are cut to 63 characters plus an ellipsis, so a 70-character title
			// becomes 66 characters; a title of exactly 66 characters is also cut.
			if (titleText.length()>=66) {
				titleText = titleText.substring(0, 63) + "...";
			}
			title.setText(titleText);
		}
		
		TextView name = (TextView) findViewById(R.id.name);
		name.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		String nameValue = mUser.getFirstName() + " " + mUser.getLastName();
		// Without a visible title the name itself introduces the chips, e.g. "Ann Lee is:".
		if (title.getVisibility() != View.VISIBLE) {
			nameValue += " is:";
		}
		name.setText(nameValue);
		
		ImageView image = (ImageView) findViewById(R.id.photo);
		if(image != null) {
			String obdarexId = getIntent().getStringExtra(EXTRA_OBDAREX_ID);
			// Size 100 is asked for the small avatar; the background below asks for 400.
			String imageURL = Globals.getInstance().getUserImage(this, obdarexId, null, 100); 
			if(!StringUtils.isEmpty(imageURL)) {
				ImageLoader.with(this)
				   .load(imageURL)
				   .placeholder(R.drawable.placeholder_pic)
				   .into(image);
			} else {
				image.setImageResource(R.drawable.empty_contact_yellow);
			}
		}
		
		String imageURL = null;
		
		FeedItem feedItem = (FeedItem)getIntent().getParcelableExtra(EXTRA_FEED_ITEM);
		if(feedItem != null) {
			imageURL = feedItem.getImageURL();
			if(StringUtils.isEmpty(imageURL)) {
				imageURL = null;
			}
		} 
		
		// The feed item's own picture wins; an empty one counts as absent, so the user's larger
		// photo is used instead.
		if(imageURL == null) {
			String obdarexId = getIntent().getStringExtra(EXTRA_OBDAREX_ID);
			imageURL = Globals.getInstance().getUserImage(this, obdarexId, null, 400);
		}
		
		ImageView bubblesBg = (ImageView)findViewById(R.id.bubbles_bg);
		if(!StringUtils.isEmpty(imageURL)) {
			ImageLoader.with(this).load(imageURL).into(bubblesBg);
		} 
		
		// Kept for the enlarge button, which opens this same picture in PhotoViewActivity.
		mBackgroundURL = imageURL; 
	}
	
	private void initBubbles() {
		mBubblesView = (BubblesView) findViewById(R.id.bubbles);
		mBubblesView.showVent(false);
		ArrayList<BubbleOption> words = getIntent().getParcelableArrayListExtra(EXTRA_BUBBLES);
		mBubblesView.setWords(words);
		mBubblesView.setOnBubbleBurstListener(new BubblesView.OnBubbleBurstListener() {
			@Override
            public boolean onBubbleBurst(BubbleOption word) {
				addValue(word);
				return true;
            }
		});
	}
	
	private void initValues() {
		// addValue works on this list, so it must not run before updateContact has created it.
		mBubbles = new ArrayList<BubbleOption>();
		mValues = (FlowLayout) findViewById(R.id.values);
		ArrayList<BubbleOption> myBubbles = getIntent().getParcelableArrayListExtra(EXTRA_EXISTING_BUBBLES);
		if(myBubbles != null) {
			for(int i = 0; i < myBubbles.size(); i++) {
				BubbleOption word = myBubbles.get(i);
				// Pre-chosen words go through addValue so that duplicates and the cap apply, and
				// they are taken out of the floating bubbles so they cannot be picked twice.
				addValue(word);
				mBubblesView.removeWord(word);
			}
		}
	}
	
	private void initActionButtons() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});
		
		TextView done = (TextView) findViewById(R.id.done);
		done.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		done.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				sendBubbleDetails(new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				});
			}
		});
	}
	
	private void sendBubbleDetails(final Runnable onDone) {
		// With nothing picked and EXTRA_ALLOW_EMPTY_BUBBLES false, Done does nothing at all.
		if(mBubbles.size() != 0 || getIntent().getBooleanExtra(EXTRA_ALLOW_EMPTY_BUBBLES, false)) {
			int[] bubblesIds = new int[mBubbles.size()];
			for(int i = 0; i < mBubbles.size(); i++) {
				bubblesIds[i] = mBubbles.get(i).getId();
			}
			
			Intent data = new Intent();
			// The result is set before any network call, so the caller gets the picks even if the
			// send fails and the user later backs out.
			data.putExtra(RESULT_BUBBLES, mBubbles);
			setResult(RESULT_OK, data);
			
			// Sending is on by default; when it is turned off the screen closes at once, without
			// the done overlay.
			if(getIntent().getBooleanExtra(EXTRA_SEND_BUBBLES, true)) { 
				mLoading.setVisibility(View.VISIBLE);
				
				FeedItem feedItem = (FeedItem)getIntent().getParcelableExtra(EXTRA_FEED_ITEM);
				
				// Both branches send the same ids and differ only in the target: EXTRA_EXPLORE_ID
				// when there is no feed item, otherwise the feed item's id.
				if(feedItem == null) {
					String exploreId = getIntent().getStringExtra(EXTRA_EXPLORE_ID);
					
					SetItemBubble set = new SetItemBubble(BubbleGameActivity.this, exploreId, bubblesIds);
					set.setListener(new APIMethod.APIMethodListener() {
						@Override
						public void onPreCall() {}
						@Override
						public void onPostCall(APIMethod method) {
							if(!method.hasError()) {
								onSendBubbleDetailsDone(onDone);
							} else {
								// On failure the overlay is hidden and the screen stays open, so
								// Done can be tried again.
								mLoading.setVisibility(View.GONE);
							}
						}
						@Override
						public void onCancelled() {}
					});
					set.call();
					
				} else {
					SetItemBubble set = new SetItemBubble(BubbleGameActivity.this, feedItem.getItemId(), bubblesIds);
					set.setListener(new APIMethod.APIMethodListener() {
						@Override
						public void onPreCall() {}
						@Override
						public void onPostCall(APIMethod method) {
							if(!method.hasError()) {
								onSendBubbleDetailsDone(onDone);
							} else {
								mLoading.setVisibility(View.GONE);
							}
						}
						@Override
						public void onCancelled() {}
					});
					set.call();
				}
				
			}else {
				onBackPressed();
			}
		}
	}
	
	private void onSendBubbleDetailsDone(Runnable onDone) {
		mLoading.setVisibility(View.GONE);
		// The summary overlay is shown by default, and it runs onDone itself after its delay.
		if(getIntent().getBooleanExtra(EXTRA_SHOW_DONE_POPUP, true)) {
			showDoneOverlay(onDone);
		} else {
			onDone.run();
		}
	}
	
	private void addValue(BubbleOption word) {
		boolean exists = false;
		// Duplicates are matched by id only, and the loop stops at the first match.
		for(int i = 0; !exists && i < mBubbles.size(); i++) {
			if(mBubbles.get(i).getId() == word.getId()) {
				exists = true;
			} else {
				exists = false;
			}
		}
		
		if(!exists) {
			// At the cap the oldest pick and its chip go first: with a cap of 5 and five picks, a
			// sixth word removes index 0 and is then appended, which keeps the count at five.
			if(!mBubbles.isEmpty() && mBubbles.size() > mMaxBubbleCount-1) {
				int i = 0;
				mBubbles.remove(i);
				mValues.removeViewAt(i);
			}
			mBubbles.add(word);
		
			TextView view = (TextView)mInfalter.inflate(R.layout.view_bubble_item, null);
			view.setTypeface(FontUtils.getFont(this, FontUtils.Font.COND_BOLD));
			// Screens at least 720 pixels wide get 14sp text; narrower ones keep the layout's
			// size.
			if (ViewUtils.getScreenSize(this).x >= 720) 
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			view.setText(word.getName().toUpperCase());
			// The tag lets the click handler get back the exact object, which is then removed from
			// mBubbles and returned to the floating bubbles.
			view.setTag(word);
			view.setOnClickListener(new SafeOnClickListener() {
				@Override
                public void handleOnClick(View view) {
					BubbleOption word = (BubbleOption)view.getTag();
					mBubbles.remove(word);
					mBubblesView.addWord(word);
					ViewGroup vg = (ViewGroup)view.getParent();
					vg.removeView(view);
                }
			});
			mValues.addView(view);
		}
	}
	
	private void showDoneOverlay(final Runnable onDoneShowing) {
		// The bubbles are paused and the overlay's empty click handler takes every tap, so nothing
		// can change while the summary is visible.
		mBubblesView.pause();
		final ViewGroup doneOverlay = (ViewGroup) findViewById(R.id.done_screen);
		doneOverlay.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				//do nothing
			}
		});
		String name = mUser.getFirstName() + " " + mUser.getLastName();
		TextView title = (TextView)doneOverlay.findViewById(R.id.you_bubbled_x_as);
		title.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		String titleText = String.format(getString(R.string.you_bubbled_x_as), name.toUpperCase());
		title.setText(titleText);
		
		TextView values = (TextView) doneOverlay.findViewById(R.id.bubbled_values);
		values.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		// Picks are joined in order with " ; ", e.g. "KIND ; FUNNY".
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < mBubbles.size(); i++) {
			if(i > 0) {
				sb.append(" ; ");
			}
			sb.append(mBubbles.get(i).getName().toUpperCase());
		}
		values.setText(sb.toString());
		doneOverlay.setVisibility(View.VISIBLE);

		// onDone runs 1500 ms later; when called from Done it closes the screen.
		mHandler.postDelayed(onDoneShowing, 1500);
	}
	
	private void loadUserDetails(String obdarexId) {
		findViewById(R.id.content).setVisibility(View.GONE); 
		mLoading.setVisibility(View.VISIBLE);
		
		GetUser getUser = new GetUser(this, obdarexId);
		getUser.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				// A failed request or a missing user closes the screen, because the header needs
				// the user's name.
				if (method.hasError()) {
					onBackPressed();
				}
				else {
					GetUser gu = (GetUser)method;
					mUser = gu.getUser();
					if (mUser==null) {
						onBackPressed();
					}
					else {
						onUserLoaded();
					}
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getUser.call();
	}
}

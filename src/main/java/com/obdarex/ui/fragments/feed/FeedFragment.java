/*
 * Shows a scrolling feed of items loaded page by page from the server and, unless the feed type is
 * 1, a second tab listing people found through a filter search. Initial loads, pull-to-refresh,
 * the new-posts bubble and paging at the list end each issue a GetFeed call, and each success path
 * ends in onContentLoaded, which builds the adapter on the first load and otherwise inserts rows
 * from the top (-1), in the default position (0) or at the end (1). A tap on an item is routed by
 * item type to a server call whose success opens a game, question editor, bubble screen or
 * profile, with mWorkItem holding the item so later results and retries can refer back to it. The
 * mLoading flag is shared by loadContent, scroll paging, pull-to-refresh and loadNewerContent so
 * they do not start overlapping feed loads. Adding a post runs from the add button to a list of
 * option buttons, then the photo popup or camera, then AddPhotoPostActivity, whose return triggers
 * a refresh.
 */
package com.obdarex.ui.fragments.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.data.PostOption;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.api.methods.GetPostOptions;
import com.obdarex.api.methods.obdarex.DeletePost;
import com.obdarex.api.methods.obdarex.GetExploreGame;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.obdarex.GetMyItemBubbles;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.obdarex.GetQuestionGame;
import com.obdarex.api.methods.user.GetFeed;
import com.obdarex.api.methods.user.GetFeedItem;
import com.obdarex.api.methods.user.GetQuestionData;
import com.obdarex.ui.AddPhotoPostActivity;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditAutoCompleteFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditBaseFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditBaseFragment.QuestionEditResult;
import com.obdarex.ui.fragments.questions.QuestionsEditCountryFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditDateFragment;
import com.obdarex.ui.fragments.questions.QuestionsEditPickerFragment;
import com.obdarex.ui.views.FeedFilters;
import com.obdarex.ui.views.FeedFilters.OnSearchResultListener;
import com.obdarex.ui.views.PhotoPickPopup;
import com.obdarex.ui.views.PhotoPickPopup.OnImageSelectedListener;
import com.obdarex.ui.views.PhotoPickPopup.OnPhotoViewListener;
import com.obdarex.ui.views.swipelistview.BaseSwipeListViewListener;
import com.obdarex.ui.views.swipelistview.SwipeListView;
import com.obdarex.utils.FileUtils;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing FeedItemUpdater lets the game and question-edit fragments opened from here push an
 * updated FeedItem back into mAdapter through updateFeedItem.
 */
public class FeedFragment extends BaseFragment implements FeedAdapter.OnFeedItemClickedListener, FeedItemUpdater {

	/**
	 * Key under which newInstance stores the feed type; onCreateView reads it with getArguments(),
	 * so an instance built without newInstance has no arguments to read.
	 */
	private static final String ARG_FEED_TYPE = "feed_type";
	
	/**
	 * Raw pixel height, not converted from dp, of the collapsed header row and of the footer row;
	 * pull-to-refresh grows the header from this base.
	 */
	private static final int MIN_HEADER_HEIGHT = 10;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the results apart only by
	 * these values, so they must stay distinct.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int RESULT_PHOTO_SELECT = 10;
	private static final int REQUEST_IMAGE_BUBBLE = 11;
	private static final int RESULT_ADD_PHOTO_POST = 12;
	
	/**
	 * Values stored under the "last_feed_tab" preference: onCreateView reopens the people tab when
	 * it reads 1, and onContentLoaded shows the add button only when it reads TAB_CONTENT.
	 */
	private static final int TAB_CONTENT = 0;
	private static final int TAB_PEOPLE = 1;
	
	/**
	 * Set through setActivity; getActivitySafe returns it in preference to getActivity(), and
	 * every "still attached" check in the API callbacks goes through getActivitySafe.
	 */
	private Activity 			mActivity;
	private FrameLayout			mListHeader;
	/**
	 * Read from the arguments. Type 1 hides the tabs, filters and header changes; type 2 enables
	 * pull-to-refresh, the add-post button and the feed tips.
	 */
	private int 				mFeedType;
	/**
	 * Adapter of the content list. It stays null until the first onContentLoaded, and switchToFeed
	 * resets it to null so the next load rebuilds it.
	 */
	private FeedAdapter			mAdapter;
	private SwipeListView 		mList;
	private ViewGroup 			mNewPostsBtn;
	private View 				mFeedContainer;
	/**
	 * True from the start of loadContent until its callback. While set, onScroll ignores
	 * scrolling, startRefresh only collapses the header and loadNewerContent does nothing.
	 */
	private boolean			 	mLoading;
	/**
	 * Item whose action is in progress. Set before each item-driven server call or child screen,
	 * and read back in callbacks, retry runnables and the bubble result in onActivityResult.
	 */
	private FeedItem			mWorkItem;
	private ImageView 			mAddPostBtn;
	private PhotoPickPopup 		mPhotoPickPopup;
	private View 				mAddPostOverlay;
	private ViewGroup 			mAddPostButtons;
	/**
	 * Options behind the add-post buttons: filled from the cached preference in initAddPost, then
	 * replaced by the server list when that list is not empty.
	 */
	private ArrayList<PostOption> mPostOptions;
	/**
	 * Option of the last tapped add-post button, handed to AddPhotoPostActivity in onPhotoPicked.
	 */
	private PostOption 			mSelectedPostOption;
	
	/**
	 * People tab state; the adapter is rebuilt on each filter search result, and the empty label
	 * and footer follow that result.
	 */
	private SwipeListView 		mListPeople;
	private FeedAdapter			mAdapterPeople;
	private View 				mListPeopleFooter;
	private TextView 			mListPeopleEmpty;
	private FeedFilters 		mFilters;
	
	/**
	 * Extra header height in pixels at full drag: 60 dp converted for the device, so 180 px on a
	 * screen with density 3.
	 */
	private int 				mHeaderRefreshSize;
	private TextView 			mHeaderDragView;
	private View 				mHeaderRefreshingView;
	private View 				mProgress;
	/**
	 * Finger travel in pixels that maps to a drag progress of 1.0: half the screen height, for
	 * example 960 px on a screen 1920 px high.
	 */
	private int 				mHeaderMaxDrag;
	private View                mFlipTip;

    /**
     * Only the feed type goes into the arguments; everything else is built in onCreateView.
     */
    public static FeedFragment newInstance(int feedType) {
    	FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FEED_TYPE, feedType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: initTabs sets mFilters before initList, which starts the people
        // search only when mFilters is not null, and initList creates mList before the header and
        // footer rows are added to it.
        View view = inflater.inflate(getLayout(), container, false);
        
        // getArguments() must not be null here, which holds when the fragment comes from
        // newInstance.
        mFeedType = getArguments().getInt(ARG_FEED_TYPE);
        mFeedContainer = view.findViewById(R.id.content_container); 
        mProgress = mFeedContainer.findViewById(R.id.feed_progress);
        // Hidden until loadContent is called with older false and no order id, as happens at the
        // end of this method.
        mProgress.setVisibility(View.GONE);
        initTabs(view);
		initList(view);
		initAddPost(view);
        
		// Notification bubble {{{
		mNewPostsBtn = (ViewGroup)view.findViewById(R.id.new_posts);
		FontUtils.setFontForChilds(mNewPostsBtn, Font.REGULAR);
		// Tapping the new-posts bubble swaps its arrow for a spinner and loads the newest page,
		// which is inserted at the top with direction -1.
		mNewPostsBtn.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View view) {
				mNewPostsBtn.findViewById(R.id.new_posts_loading).setVisibility(View.VISIBLE);
				mNewPostsBtn.findViewById(R.id.arrow).setVisibility(View.GONE);
				loadNewPosts();
				
			}
		});
		
		initFlipTip(view);
		
		// }}}
        
		// init drag to refresh the list {{{
		mListHeader = (FrameLayout) LayoutInflater.from(getActivitySafe()).inflate(R.layout.feed_list_header, null);
		mListHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MIN_HEADER_HEIGHT));
		// The header is added here, before the adapter exists; setAdapter only runs later from
		// onContentLoaded after the loadContent call below, and older ListView versions reject
		// header views added after setAdapter.
		mList.addHeaderView(mListHeader);
		// Both limits are fixed at view creation, so a later rotation keeps the values measured
		// now.
		mHeaderMaxDrag = ViewUtils.getScreenSize(getActivitySafe()).y / 2;
		mHeaderRefreshSize = ViewUtils.dipToPixels(getActivitySafe(), 60);
		mHeaderRefreshingView = mListHeader.findViewById(R.id.feed_header_loading);
		mHeaderDragView = (TextView) mListHeader.findViewById(R.id.feed_header_drag);
		// }}}

		// add fake footer {{{
		LinearLayout footer = new LinearLayout(getActivitySafe());
		AbsListView.LayoutParams fp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MIN_HEADER_HEIGHT);
		footer.setLayoutParams(fp);
		mList.addFooterView(footer);
		// }}}
		
		if (2 == mFeedType) {
			initListDragToRefresh();
		}
		
		// The listener does two things: it reports changes of scroll direction to move the add
		// button, and it starts loading the next older page when the last row comes into view.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers where the visible range ended, so the same end position reported on many
			// scroll events asks for older content only once.
			int prevLastVisibleItem = -1;
			int prevFirstItem = 0;
			int prevDirection = 0;
		    
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) { }
		 
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		       if (!mLoading) {
		    	   if (prevFirstItem != firstVisibleItem) {
		    		   // The direction is the raw change of the first visible position, not just
		    		   // its sign. Scrolling from 3 to 4 gives 1 and then from 4 to 6 gives 2, so
		    		   // the direction counts as changed and handleScrollDirectionChange(2) runs
		    		   // again, which only repeats the hide animation.
		    		   int newDirection = firstVisibleItem - prevFirstItem;
		    		   if (prevDirection != newDirection) {
		    			   handleScrollDirectionChange(newDirection);
		    		   }
		    		   prevDirection = newDirection;
		    	   }

		    	   prevFirstItem = firstVisibleItem;
		    	   int lastVisibleItem = firstVisibleItem + visibleItemCount;
			       // Counts include the header and footer rows. For example, first 5 plus 4
			       // visible equals a total of 9, so the last row is on screen.
			       if (firstVisibleItem + visibleItemCount == totalItemCount) {
			    	   Logger.l("reach end of feed");
			    	   // After older items arrive the total grows, so the next time the end is
			    	   // reached lastVisibleItem is a new value and another page is requested. A
			    	   // failed page leaves the value unchanged until the user scrolls away and
			    	   // back.
			    	   if (prevLastVisibleItem != lastVisibleItem) {
			    		   loadOlderContent();
			    	   }
			       }
			       prevLastVisibleItem = lastVisibleItem;
		       }
		    }
		});

		// Initial load with the spinner, since older is false and orderId is null.
		loadContent(false, null);
		// Any exception from the App tracking call is caught and ignored, so view creation carries
		// on.
		try {
			((App)mList.getContext().getApplicationContext()).trackMixpanel("HomePageView", new JSONObject());
		} catch (Exception e) {}

		// Reopens the people tab if it was the last one chosen. 0x88FFFFFF is the half-transparent
		// white of the inactive tab label and 0xFFFFFFFF the opaque white of the active one. Type
		// 1 is excluded because it has no tabs.
		if (1 != mFeedType && 1 == Pref.getPrefInt("last_feed_tab")) {
			// switch to people
			((TextView)view.findViewById(R.id.tab_content)).setTextColor(0x88FFFFFF);
			TextView t = (TextView)view.findViewById(R.id.tab_people);
			t.setTextColor(0xFFFFFFFF);
			switchToPeople();
		}
		
        return view;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// PhotoViewActivity returns "result_selected" to say whether the photo it showed was
    	// chosen, and the popup marks its last viewed photo to match. Without data nothing
    	// changes.
    	if (RESULT_PHOTO_SELECT == requestCode) {
    		if (data != null) {
    			boolean selected = data.getBooleanExtra("result_selected", false);
    			mPhotoPickPopup.markLastViewedAsSelected(selected);
    		}
    		
		} else if (REQUEST_IMAGE_BUBBLE == requestCode) {
			// On success the item is fetched again from the server so the feed row reflects the
			// bubbles just sent.
			if (Activity.RESULT_OK == resultCode) {
				refreshWorkItem(null);
				// Clearing is fine here because refreshWorkItem has already copied mWorkItem into
				// a local and used its id for the request; that local also feeds the retry.
				mWorkItem = null;
			}
		
		} else if (RESULT_ADD_PHOTO_POST == requestCode) {
			// Refreshes whatever result code AddPhotoPostActivity returns, so a cancelled post
			// also reloads the newest page.
			startRefresh();
		} else if (PICK_IMAGE == requestCode) {
			// the camera wrote the image to the temp file
			if (data == null && Activity.RESULT_OK == resultCode) {
				File photo = FileUtils.getOutputMediaFile(getActivitySafe(), "temp_camera.jpg", false);
			    if (photo != null) {
			    	onPhotoPicked(Uri.parse(photo.getAbsolutePath()));
			    }
			}

		}
		
		if (mWorkItem != null && data != null && Activity.RESULT_OK != resultCode) {
		}
    }

    @Override
	public boolean onBackPressed() {
    	// Closes the innermost open layer first: the photo popup, then the add-post overlay, and
    	// only then falls back to the base handling. Returns true when this fragment handled the
    	// press.
    	boolean processed = true;
    	
		if (mPhotoPickPopup.isOpened()) {
			mPhotoPickPopup.close();
			
		} else if (mAddPostOverlay.getVisibility() == View.VISIBLE) {
			showAddPostButtons(false);
			
		} else {
			processed = super.onBackPressed();
		}
    	
		return processed;
    }
    
	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Feed Callbacks //////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onProfilePicClicked(FeedItem item) {
		// An empty id does nothing.
		String bId = item.getTargetObdarexId();
		// Own items never open a profile. The id compare ignores case, and loadProfile checks
		// isMyObdarexId again.
		if (!TextUtils.isEmpty(bId) && !Pref.getPrefString("obdarex_user_id").equalsIgnoreCase(bId)) {
			loadProfile(bId);
		}
	}
	
	@Override
	public void onContextTextClicked(String bId) {
		// Same rule as onProfilePicClicked: no action for an empty id or the signed-in user's own
		// id.
		if (!TextUtils.isEmpty(bId) && !Pref.getPrefString("obdarex_user_id").equalsIgnoreCase(bId)) {
			loadProfile(bId);
		}
	}
	
	@Override
	public void onFeedItemClicked(FeedItem item, View view) {
		// Tracking runs first, so every click is recorded even for types that trigger nothing
		// below.
		trackItemClick(item);
		// Played or owned items only react when they are type 5; all other items dispatch types 5,
		// 9, 2 and 1 to their loaders, and any other type does nothing.
		if (item.isPlayed() || item.isOwner()) {
			switch (item.getType()) {
			case 5: {
				// first deal with own items
				onAddQuestionClicked(item);
				break;
			}
			default:
				break;
			}
		} else {
			switch (item.getType()) {
			case 5: {
				onAddQuestionClicked(item);
				break;
			}
			
			case 9: {
				loadMyBubblesAndBubble(item);
				break;
			}
			
			
			case 2: {
				onQuestionGameClicked(item);
				break;
			}
			
			case 1: {
				onExploreGameClicked(item);
				break;
			}
			
			default:
				break;
			}
		}
		
	}

	@Override
	public void startBubbleCommentsActivity(int scope, FeedItem item) {
		// Stored so a later refresh of the work item targets the item whose comments were opened.
		mWorkItem = item;
		ItemFeedbackFragment fragment = ItemFeedbackFragment.newInstance(scope, item);
		switchToFragment(fragment);
	}

	@Override
	public void startBubbleGame(FeedItem item) {
		mWorkItem = item;
		loadMyBubblesAndBubble(item);
	}

	// from feed for the card
	@Override
	public void onCardAction(final int type, final FeedItem item, final int index) {
		// Open swipe rows are closed at once and the action runs 500 ms later on the UI thread. An
		// owned type 9 item asks for confirmation with OK and Cancel; an owned type 1 or 2 item
		// shows a message whose only button goes ahead, so dismissing it with back skips the
		// removal. Every other case removes straight away.
		mList.closeOpenedItems();
		mList.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (item.isOwner()) {
					if (9 == item.getType()) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(getActivitySafe());
			    		builder.setMessage(R.string.remove_this_item_will_remove);
			    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    			   public void onClick(DialogInterface dialog, int whichButton) {
			    				   doCardRemoveAction(type, item, index);
			    			   }
			    		});
			    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    			   public void onClick(DialogInterface dialog, int whichButton) {  
			    			   }
			    		});
			    		builder.show();
					} else if (1 == item.getType() || 2 == item.getType()) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(getActivitySafe());
			    		builder.setMessage(R.string.deleting_questions_is_nly_enabled_view_settings);
			    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    			   public void onClick(DialogInterface dialog, int whichButton) {  
			    				   doCardRemoveAction(type, item, index);
			    			   }
			    		});
			    		builder.show();
						
					} else {
						doCardRemoveAction(type, item, index);
					}
				
				} else {
					doCardRemoveAction(type, item, index);
				}
				
			}
		}, 500);
	}

	@Override
	public void updateFeedItem(FeedItem fi) {
		if (mAdapter != null) {
			mAdapter.updateItem(fi);
		}
	}
	
	/**
	 * A non-null item goes straight into the adapter. With null, mWorkItem is fetched again by id,
	 * so mWorkItem must be set in that case. Nothing happens when the fragment has no activity.
	 */
	public void refreshWorkItem(FeedItem updatedItem) {
		if (getActivitySafe() != null) {
			if (updatedItem != null) {
				mAdapter.updateItem(updatedItem);
			} else {
				((MainActivity)getActivitySafe()).showProgress(true);

		    	final FeedItem workItem = mWorkItem;
		    	GetFeedItem getFeedItem = new GetFeedItem(getActivitySafe(), mWorkItem.getItemId());
		        getFeedItem.setListener(new APIMethodListener() {
		    		
		    		@Override
		    		public void onPreCall() {
		    		}
		    		
		    		@Override
		    		public void onPostCall(APIMethod method) {
		    			if (getActivitySafe() != null) {
		    				((MainActivity)getActivitySafe()).showProgress(false);
		    				if (method.hasError()) {
		    					showDefaultErrorMessage(new Runnable() {
		    						
		    						@Override
		    						public void run() {
		    							// mWorkItem may have been cleared or replaced since the
		    							// call started, so the retry restores the item captured
		    							// before the request.
		    							mWorkItem = workItem;
		    							refreshWorkItem(null);
		    						}
		    					});
		    	    		} else {
			    				FeedItem updatedItem = ((GetFeedItem)method).getItem();
			    				if (updatedItem != null) {
			    					mAdapter.updateItem(updatedItem);
			    				}
		    	    		}
		    			}
		    		}
		    		
		    		@Override
		    		public void onCancelled() {
		    		}
		    	});
		    	getFeedItem.call();
			}
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////////////
	// Logic ///////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
    
    public void showNewPostsNotification() {
    	// Only shown when the feed already has rows. It hides the flip tip, and updateHeader shows
    	// that tip only while this button is hidden, so these paths never show both together.
    	Logger.l("showNewPostsNotification");
    	if (mAdapter != null && mAdapter.getCount() > 0) {
	    	hideFlipTip();
    		mNewPostsBtn.findViewById(R.id.new_posts_loading).setVisibility(View.GONE);
    		mNewPostsBtn.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    		mNewPostsBtn.setVisibility(View.VISIBLE);
    	}
    }
    

    ////////////////////////////////////////////////////////////////////////////////////
	// Overrides ///////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	

	public void setActivity(Activity activity) {
		// When set, this activity takes precedence over getActivity() in every getActivitySafe
		// call.
		mActivity = activity; 
	}
	
	public Activity getActivitySafe() {
		return mActivity != null ? mActivity : getActivity();
	}
	
    ////////////////////////////////////////////////////////////////////////////////////
	// Internals ///////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////

    protected int getLayout() {
        // onCreateView inflates whatever this returns, and that layout must contain every id
        // looked up in onCreateView and the init methods.
        return R.layout.frag_feed;
    }
	
	@Override
	protected void updateHeader() {
		// Type 1 leaves the header untouched.
		if (1 != mFeedType) {
			if (getActivitySafe() != null) {
				getHeader().clear();
				getHeader().showNotificationCount(true);
				getHeader().setTitle(R.string.dropdown_obdarex, false);
				getHeader().showActionButton(true, R.drawable.header_me_icon, new SafeOnClickListener() {
					
					@Override
					public void handleOnClick(View v) {
						flip(MeFragment.newInstance(0));
					}
				});
				
				// The flip tip appears at most once: after at least one game has been played, and
				// only while the new-posts button is hidden. The preference is set before showing,
				// so it is not shown again even if the tip is never dismissed.
				if (Pref.getPrefInt("games_played") > 0 && 
					!Pref.getPrefBoolean("tip_flip_seen") &&
					this.mNewPostsBtn.getVisibility() != View.VISIBLE) {
					Pref.setPrefBoolean("tip_flip_seen", true);
					showFlipTip();
				}
			}
		}
	}
	
    @Override
	protected void handleOnResume(Object resumeData) {
    	// The "refresh_feed" flag is cleared before reloading, so one flag causes one reload;
    	// loadNewerContent may still skip it when a load is running.
    	if (Pref.getPrefBoolean("refresh_feed")) {
    		Logger.l("refresh feed");
    		// refresh feed if needed
    		Pref.setPrefBoolean("refresh_feed", false);
    		loadNewerContent();
    	}
    	
    	// A question editor that reports a challenge with a non-empty share image URL has that
    	// image shared through MainActivity.
    	if (resumeData != null && resumeData instanceof QuestionEditResult) {
    		QuestionEditResult data = (QuestionEditResult)resumeData;
    		if (data.mChallenge && !TextUtils.isEmpty(data.mShareImageURL)) {
				((MainActivity)getActivitySafe()).shareChallenge(data.mShareImageURL);
    		}
    	}
    }

	protected void disableDragToRefresh() {
    	// Registers a touch listener that returns false, so it consumes no events.
    	mList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
	}
	
	/**
	 * Three modes: (false, null) is a full load with the spinner; older true with an order id
	 * fetches the page before that id and appends it at the end; any other pair inserts with the
	 * default direction 0. It sets mLoading, and the callback clears it.
	 */
	protected void loadContent(final boolean older, final String orderId) {
		Logger.l("FeedFragment: loadContent(older=" + older + ", orderId=" + orderId);
    	if (!older && orderId == null) {
    		mProgress.setVisibility(View.VISIBLE);
    	}
    	mLoading = true;
    	GetFeed getFeed = new GetFeed(getActivitySafe(), older, orderId, mFeedType);
        getFeed.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			// mLoading and the spinner are reset before the attachment check, so they are
    			// cleared even if the fragment has lost its activity.
    			mLoading = false;
    			mProgress.setVisibility(View.GONE);
            	
    			// -1 - insert from top, 0 - default insert position, 1 - insert at end
    			int insertDirection = (older && orderId != null) ? 1 : 0; 
    			if (getActivitySafe() != null) {
    				if (method.hasError()) {
    					// Only failures of the default mode show the error with a retry; a failed
    					// older page is dropped silently.
    					if (0 == insertDirection) { // insert at start, default, show error
	    					showDefaultErrorMessage(new Runnable() {
	    						
	    						@Override
	    						public void run() {
	    							loadContent(older, orderId);
	    						}
	    					});
    					}
    	    		} else {
    					GetFeed gf = (GetFeed)method;
			    		onContentLoaded(gf.getItems(), insertDirection);
    	    		}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	getFeed.call();
    }
    
    protected void hideAddPostBtn() {
    	mAddPostBtn.setVisibility(View.GONE);
    }
    
	/**
	 * Runs only while attached. Each call can show the add button, strip the one-time welcome
	 * item, build or extend the adapter, react to a changed row count, and add tips for type 2.
	 */
	protected void onContentLoaded(ArrayList<FeedItem> items, int insertDirection) {
    	if (getActivitySafe() != null) {
	    	// The add button appears only for type 2 and only when the content tab was the last
	    	// tab chosen.
	    	if (2 == mFeedType && Pref.getPrefInt("last_feed_tab") == TAB_CONTENT) {
	    		mAddPostBtn.setVisibility(View.VISIBLE);
	    	}
	    	Logger.l("onContentLoaded: insertDirection: " + insertDirection);
	    	// check welcome message
	    	if (!items.isEmpty() && 8 == items.get(0).getType()) {
	    		// the welcome message is shown only once per user
	    		String prefName = "s_welcome_was_seen" + Pref.getPrefString("obdarex_user_id");
	    		if (Pref.getPrefBoolean(prefName)) {
	    			// Removed from the batch before the adapter receives it.
	    			items.remove(0);
	    		} else {
	    			// first time
	    			Pref.setPrefBoolean(prefName, true);
	    		}
	    	}
	    	
	    	if (mAdapter == null) {
				// this is the first time loading
				mAdapter = new FeedAdapter(getActivitySafe(), items, this, 0);
				mAdapter.setList(mList);
				mList.setAdapter(mAdapter);
				showAddPostButton();
			} else {
				int oldCount = mAdapter.getCount();
				mAdapter.addItems(items, insertDirection);
				// A batch that adds no rows changes nothing further. With rows added, a top insert
				// scrolls to the top and hides the new-posts button, and any other insert just
				// hides that button.
				if (oldCount != mAdapter.getCount()) {
					
					if (-1 == insertDirection) {
						onLoadNewPostsDone();
					} else {
						mNewPostsBtn.setVisibility(View.GONE);
						
					}
				}
			}
	    	
	    	// Each helper gives at most one item of this batch a tip. Feed type 2 is the only type
	    	// that gets tips.
	    	if (2 == mFeedType) {
				addInutationTip(items);
				addFeedbackTip(items);
				addRemoveTip(items);
			}
		}
    }
	
	private void finishRefresh() {
		// Collapses the header to MIN_HEADER_HEIGHT and hides both its spinner and its drag text.
		mHeaderRefreshingView.setVisibility(View.GONE);
		mHeaderDragView.setVisibility(View.GONE);
		mListHeader.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, MIN_HEADER_HEIGHT));
	}
	
	private void startRefresh() {
		// If a load is already running the header just collapses and no request is made. Otherwise
		// the newest page is fetched and merged with direction 0, and the header collapses after
		// success or failure as long as the fragment is still attached. Failures show no message.
		Logger.l("startRefresh");
		if (mLoading) {
			Logger.l("already loading");
			finishRefresh();
		} else {
			mHeaderRefreshingView.setVisibility(View.VISIBLE);
			mHeaderDragView.setVisibility(View.GONE);
			
	    	GetFeed getFeed = new GetFeed(getActivitySafe(), false, null, mFeedType);
	        getFeed.setListener(new APIMethodListener() {
	    		
	    		@Override
	    		public void onPreCall() {
	    		}
	    		
	    		@Override
	    		public void onPostCall(APIMethod method) {
	    			mLoading = false;
	    			mProgress.setVisibility(View.GONE);
	            	if (getActivitySafe() != null) {
		    			if (!method.hasError()) {
							GetFeed gf = (GetFeed)method;
		    				onContentLoaded(gf.getItems(), 0);
		    			} 
		    			
		    			finishRefresh();
	            	}
	    		}
	    		
	    		@Override
	    		public void onCancelled() {
	    		}
	    	});
	    	getFeed.call();
		}
	}
	
	private void initListDragToRefresh() {
		// The listener always returns false, so the list still receives every event and scrolls
		// normally while the header is resized.
		mList.setMyOnTouchListener(new OnTouchListener() {
			// -1 means no start position is recorded; set on down, cleared on up.
			private float mTouchStartY = -1;
			private float mDragProgress = 0;
	        @Override
	        public boolean onTouch(View view, MotionEvent event) {

	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                {
	                    mTouchStartY = event.getY();
	                    break;
	                }
	                case MotionEvent.ACTION_UP:
	                {
	                	mTouchStartY = -1;
	                	// Releasing at half the drag or more opens the header to its full refresh
	                	// height and starts the refresh; a shorter positive drag collapses it.
	                	// Progress resets for the next gesture either way.
	                	if (mDragProgress >= 0.5f) {
	                		// start refresh with the header fully open
	                		int headerSize = (int) (MIN_HEADER_HEIGHT + (1.0f * mHeaderRefreshSize));
                			mListHeader.setLayoutParams(new AbsListView.LayoutParams(
                    				ViewGroup.LayoutParams.MATCH_PARENT, headerSize));
                			startRefresh();
	                		
	                	} else if (mDragProgress > 0) {
		               		finishRefresh();
	                	}
	                	mDragProgress = 0;
	                    break;
	                }
	                case MotionEvent.ACTION_MOVE: 
	                {
	                    // A move with no recorded start becomes the start point, and no drag is
	                    // applied for that event.
	                    if (-1 == mTouchStartY) {
	                    	mTouchStartY = event.getY();
	                    	break;
	                    }
	                	
	                    float dragSize = event.getY() - mTouchStartY;
	                    // The header only follows the finger while the first list position, the
	                    // header row, is visible at the top.
	                    if (FeedFragment.this.mList.getFirstVisiblePosition() == 0) {
	                    	// Example: with mHeaderMaxDrag 960, a 480 px drag gives progress 0.5,
	                    	// the refresh threshold, and drags past 960 are clamped to 1.0.
	                    	mDragProgress = dragSize / mHeaderMaxDrag;
	                    	if (mDragProgress > 1.0f) {
	                    		mDragProgress = 1.0f;
	                    	}
	                		
	                    	if (mDragProgress > 0.15f) {
	                    		mHeaderDragView.setVisibility(View.VISIBLE);
	                    		// Text fades in after 15% progress: at 0.5 the alpha is (0.35 *
	                    		// 255) = 89, and at the clamp of 1.0 it is 216, so the text never
	                    		// becomes fully opaque.
	                    		int alpha = (int)((mDragProgress - 0.15f) * 255);
	                    		mHeaderDragView.setTextColor(Color.argb(alpha, 69, 69, 69));
	                    	}
	                	
	                		// Example: progress 0.5 with a 180 px refresh size gives 10 + 90 = 100
	                		// px.
	                		int headerSize = (int) (MIN_HEADER_HEIGHT + (mDragProgress * mHeaderRefreshSize));
                			mListHeader.setLayoutParams(new AbsListView.LayoutParams(
                    				ViewGroup.LayoutParams.MATCH_PARENT, headerSize));
                			
	                    }
	                    break;
	                }
	            }

	            return false;
	        }
	    });
	}
	
	private void doCardRemoveAction(final int type, final FeedItem item, final int index) {
		if (!Pref.getPrefBoolean("feed_tip_remove_showed")) {
		}

		// do api
		((MainActivity)getActivitySafe()).showProgress(true);
    	// Deletes by item id with the card action type. On success the row at index is removed
    	// from the people list when that list is showing and its adapter exists, and otherwise
    	// from the content list.
    	DeletePost delete = new DeletePost(getActivitySafe(), item.getItemId(), type);
        delete.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			if (getActivitySafe() != null) {
    				((MainActivity)getActivitySafe()).showProgress(false);
    				if (method.hasError()) {
    					showDefaultErrorMessage(new Runnable() {
    						
    						@Override
    						public void run() {
    							// The retry goes back through onCardAction, so the delay and any
    							// confirmation dialog run again.
    							onCardAction(type, item, index);
    						}
    					});
    	    		} else {
						mList.closeOpenedItems();
						if (mListPeople.getVisibility() == View.VISIBLE && mAdapterPeople != null) {
							mListPeople.closeOpenedItems();
							mAdapterPeople.remove(index);
						} else {
							mAdapter.remove(index);
						}
    	    		}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	delete.call();
		
	}

    private void loadMyBubblesAndBubble(final FeedItem item) {
    	((MainActivity)getActivitySafe()).showProgress(true);
    	// Fetches the item's bubble options and the user's own bubbles. When the reply says item
    	// type 2, a second request fetches the question title and the progress stays up until that
    	// request ends; otherwise the bubble screen opens straight away without an extra title.
    	GetItemBubbles get = new GetItemBubbles(getActivitySafe(), item.getItemId());
        get.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			if (getActivitySafe() != null) {
    				if (method.hasError()) {
    					((MainActivity)getActivitySafe()).showProgress(false);
    					showDefaultErrorMessage(new Runnable() {
    						
    						@Override
    						public void run() {
    							loadMyBubblesAndBubble(item);
    						}
    					});
    	    		} else {
    	    			GetItemBubbles get = ((GetItemBubbles)method);
    	    			if (2 == get.getItemType()) {
							// fetch the question title for the bubble screen first
    						getQuestionTitleAndStartBubble(item, get.getBubbleOptions(), get.getBubbleItems());
    	    			} else {
    	    				((MainActivity)getActivitySafe()).showProgress(false);
    	    				startBubbleScreen(item, null, get.getBubbleOptions(), get.getBubbleItems());
    	    			}
    	    		}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	get.call();
		
	}

    private void getQuestionTitleAndStartBubble(final FeedItem item, final ArrayList<BubbleOption> options, final ArrayList<BubbleOption> myBubbles) {
    	// Only the question title from this reply is used; the options and own bubbles come from
    	// the earlier request and are passed through unchanged, including into the retry.
    	GetMyItemBubbles get = new GetMyItemBubbles(getActivitySafe(), item.getItemId());
        get.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			if (getActivitySafe() != null) {
    				((MainActivity)getActivitySafe()).showProgress(false);
    				if (method.hasError()) {
    					showDefaultErrorMessage(new Runnable() {
    						
    						@Override
    						public void run() {
    							getQuestionTitleAndStartBubble(item, options, myBubbles);
    						}
    					});
    	    		} else {
    	    			GetMyItemBubbles get = ((GetMyItemBubbles)method);
    	    			String additiononalScreenTitle = get.getQuestionTitle(); 
    	    			// An empty title here makes startBubbleScreen fall back to the title
    	    			// chosen by item type.
    	    			startBubbleScreen(item, additiononalScreenTitle, options, myBubbles);
    	    		}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	get.call();
	}

    private void startBubbleScreen(FeedItem item, String additionalTitle, ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles) {
		// The bubble result comes back under REQUEST_IMAGE_BUBBLE, and onActivityResult then
		// refreshes this stored item.
		mWorkItem = item;
		// start bubble game
        try {
			String title = "";
			// Without an extra title, the title depends on the item type: the description for 9,
			// fixed strings for 1, 2, 6 and 0, the category name for 5, and an empty string for
			// any other type.
			if (TextUtils.isEmpty(additionalTitle)) {
				switch (item.getType()) {
				case 9: {
					title = item.getDesc();
					break;
				}
				case 2: 
				case 1: {
					title = getString(R.string.first_impression);
					break;
				}
				case 5: {
					title = item.getCategoryName();
					break;
				}
				case 6: {
					title = getString(R.string.new_profile_picture);
					break;
				}
				case 0: {
					title = getString(R.string.got_or_not);
					break;
				}
				default:
					break;
				}
				
			} else {
				title = additionalTitle;
			}
			
	        Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
	        intent.putExtra("obdarex_id", item.getTargetObdarexId());
	        intent.putExtra("title", title);
	        intent.putExtra("feed_item", item);
	        intent.putExtra("send_bubbles", true);
	        intent.putExtra("existing_bubbles", myBubbles);
	        intent.putExtra("bubbles", options);
	        startActivityForResult(intent, REQUEST_IMAGE_BUBBLE);
	        getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
        	Logger.l(e);
        }
		
	}

    private void handleScrollDirectionChange(int dir) {
    	Logger.l("handleScrollDirectionChange: " + dir);
    	// Positive values, meaning the first visible position moved forward, hide the add button;
    	// negative values show it. The scroll listener never passes zero.
    	if (dir > 0) {
    		hideAddPostButton();
    	} else {
    		showAddPostButton();
    	}
    }
    
    private void hideAddPostButton() {
    	// Slides the button down by its own height; before layout the height is 0, so nothing
    	// moves.
    	ViewPropertyAnimator.animate(mAddPostBtn).translationY(mAddPostBtn.getHeight()).setDuration(400).start();
    }
    
    private void showAddPostButton() {
		ViewPropertyAnimator.animate(mAddPostBtn).translationY(0).setDuration(400).start();
    }
    
	private void initTabs(View view) {
		// For type 1 the tabs and filters are hidden and mFilters, mListPeopleEmpty and the tab
		// listeners are never set up; the methods that use them are reached only through the tabs
		// or the restore step in onCreateView, which excludes type 1.
		if (1 == mFeedType) {
			view.findViewById(R.id.tabs).setVisibility(View.GONE);
			view.findViewById(R.id.filters).setVisibility(View.GONE);
		} else {
			TextView people = (TextView)view.findViewById(R.id.tab_people);
			people.setTypeface(FontUtils.getFont(getActivitySafe(), Font.COND_BOLD));
			people.setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View v) {
					((TextView)getView().findViewById(R.id.tab_content)).setTextColor(0x88FFFFFF);
					((TextView)v).setTextColor(0xFFFFFFFF);
					switchToPeople();
				}
			});
			
			TextView content = (TextView)view.findViewById(R.id.tab_content);
			content.setTypeface(FontUtils.getFont(getActivitySafe(), Font.COND_BOLD));
			content.setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View v) {
					((TextView)getView().findViewById(R.id.tab_people)).setTextColor(0x88FFFFFF);
					((TextView)v).setTextColor(0xFFFFFFFF);
					switchToFeed();
				}
			});
			
			content.setTextColor(0xFFFFFFFF);
			people.setTextColor(0x88FFFFFF);
			mListPeopleEmpty = (TextView)view.findViewById(R.id.list_people_empty);
			mListPeopleEmpty.setTypeface(FontUtils.getFont(mActivity, Font.COND_BOLD));
			mListPeopleEmpty.setVisibility(View.GONE);
			
			mFilters = (FeedFilters)view.findViewById(R.id.filters);
			mFilters.setOverlay(view.findViewById(R.id.filter_overlay));
			// Every search result replaces the people adapter with a new one, resets the footer to
			// its idle, enabled state, and shows the empty label only when there are no results
			// and the content tab is hidden.
			mFilters.setOnSearchResultListener(new OnSearchResultListener() {
				
				@Override
				public void onSearchResult(ArrayList<FeedItem> items) {
					if (getActivitySafe() == null) {
						return;
					}
					mListPeopleFooter.findViewById(R.id.more_progress).setVisibility(View.INVISIBLE);
					mListPeopleFooter.findViewById(R.id.more_text).setVisibility(View.VISIBLE);
					mListPeopleFooter.setEnabled(true);
					// 15 dp of top padding for the first people row, passed to the adapter; the
					// content adapter gets 0.
					int initialTopPadding = ViewUtils.dipToPixels(getActivity(), 15);
					mAdapterPeople = new FeedAdapter(getActivitySafe(), items, FeedFragment.this, initialTopPadding);
					mAdapterPeople.setList(mListPeople);
					mListPeople.setAdapter(mAdapterPeople);
					if (items.isEmpty()) {
						mListPeopleFooter.setVisibility(View.GONE);
						if (mFeedContainer.getVisibility() != View.VISIBLE) {
							mListPeopleEmpty.setVisibility(View.VISIBLE);
						}
					} else {
						mListPeopleFooter.setVisibility(View.VISIBLE);
						mListPeopleEmpty.setVisibility(View.GONE);
					}
				}
			});

			// The filters stay hidden until the people tab opens; the layout rule places them
			// below the tab row.
			mFilters.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFilters.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, R.id.tabs);
			mFilters.setLayoutParams(lp);
		}
	
	}
	
	private void switchToFeed() {
		// Acts only when the content tab is hidden. The adapter is dropped and a full load starts,
		// so pages loaded earlier and the scroll position are not kept.
		if (mFeedContainer.getVisibility() != View.VISIBLE) {
			Pref.setPrefInt("last_feed_tab", TAB_CONTENT);
			mListPeopleEmpty.setVisibility(View.GONE);
			mListPeople.setVisibility(View.GONE);
			mFeedContainer.setVisibility(View.VISIBLE);
			mFilters.hideFilterDetails();
			mFilters.setVisibility(View.GONE);
			
			mAdapter = null;
			mList.setAdapter(null);
			loadContent(false, null);
		}
	}

	private void switchToPeople() {
		// Acts only when the people list is hidden. It records the tab, swaps the containers,
		// shows the filters and slides the add button away. An existing people adapter with no
		// rows shows the empty label again.
		if (mListPeople.getVisibility() != View.VISIBLE) {
			Pref.setPrefInt("last_feed_tab", TAB_PEOPLE);
			mListPeopleEmpty.setVisibility(View.GONE);
			mListPeople.setVisibility(View.VISIBLE);
			mFeedContainer.setVisibility(View.GONE);
			mFilters.setVisibility(View.VISIBLE);
			hideAddPostButton();
	
			if (mAdapterPeople == null) {
				String lastSearch = Pref.getPrefString("last_search_result");
				if (!TextUtils.isEmpty(lastSearch)) {
				}
			} else {
				if (mAdapterPeople.getCount() == 0) {
					mListPeopleEmpty.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void initList(View view) {
		mList = (SwipeListView)mFeedContainer.findViewById(R.id.list);
    	// Rows swipe left, and an opened row leaves 70% of the screen width as offset, for example
    	// 756 px on a 1080 px wide screen.
    	mList.setSwipeActionLeft(0);
    	mList.setOffsetLeft(ViewUtils.getScreenSize(getActivitySafe()).x * 0.7f);
    	mList.setSwipeListViewListener(new BaseSwipeListViewListener() {
    		@Override
    		public void onOpened(int position, boolean toRight) {
    			// Opening any row counts as having seen the remove hint; addRemoveTip checks this
    			// preference, so no further remove tips are added after it is set.
    			Pref.setPrefBoolean("feed_tip_remove_showed", true);

    			// The tip view's tag holds its FeedItem, and the tip is cleared on the item too,
    			// so the hint does not come back when the row is redrawn.
    			View view = mAdapter.getViewWithRemoveHint();
    			if (view != null) {
    				View tip = view.findViewById(R.id.side_tip);
    				tip.setVisibility(View.GONE);
    				((FeedItem)tip.getTag()).setTip("", -1);
    			}
    		}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				mList.closeOpenedItems();
				// Positions arrive in descending order, so each removal leaves the lower indices
				// still valid; for [5, 2], removing 5 first leaves 2 pointing at the same item.
				for (int position : reverseSortedPositions) {
					mAdapter.remove(position);
				}
				mAdapter.notifyDataSetChanged();
				
			}
		});

		mListPeople = (SwipeListView)view.findViewById(R.id.list_people);
    	mListPeople.setSwipeActionLeft(0);
    	mListPeople.setOffsetLeft(ViewUtils.getScreenSize(getActivitySafe()).x * 0.7f);
    	// Same swipe setup as the content list, but opening a row here does not set the remove-tip
    	// preference.
    	mListPeople.setSwipeListViewListener(new BaseSwipeListViewListener() {
    		@Override
    		public void onOpened(int position, boolean toRight) {
    			View view = mAdapterPeople.getViewWithRemoveHint();
    			if (view != null) {
    				View tip = view.findViewById(R.id.side_tip);
    				tip.setVisibility(View.GONE);
    				((FeedItem)tip.getTag()).setTip("", -1);
    			}
    		}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				mListPeople.closeOpenedItems();
				for (int position : reverseSortedPositions) {
					mAdapterPeople.remove(position);
				}
				mAdapterPeople.notifyDataSetChanged();
			}
		});
    	
		mListPeopleFooter = LayoutInflater.from(getActivitySafe()).inflate(R.layout.view_people_feed_footer, null);
		mListPeopleFooter.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				// The footer disables itself and shows its spinner so repeated taps wait for the
				// search; onSearchResult enables it again.
				v.setEnabled(false);
				v.findViewById(R.id.more_progress).setVisibility(View.VISIBLE);
				v.findViewById(R.id.more_text).setVisibility(View.INVISIBLE);
				mFilters.doNewSearch();
			}
		});
		mListPeople.addFooterView(mListPeopleFooter);
    	((TextView)mListPeopleFooter.findViewById(R.id.more_text)).setTypeface(FontUtils.getFont(getActivitySafe(), Font.REGULAR));
		
		// get people list
		if (mFilters != null) {
			mFilters.doOldSearch();
		}

	}

	private void onPhotoPicked(Uri imageUri) {
		Logger.l("onPhotoPicked: " +  imageUri.toString());
		// The popup and overlay close before AddPhotoPostActivity starts; when that activity
		// returns under RESULT_ADD_PHOTO_POST the feed refreshes.
		mPhotoPickPopup.close();
		showAddPostButtons(false);
		
		Intent intent = new Intent(getActivitySafe(), AddPhotoPostActivity.class);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.putExtra("post_option", mSelectedPostOption);
		startActivityForResult(intent, RESULT_ADD_PHOTO_POST);
        getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	private void initAddPost(View view) {
		mPhotoPickPopup = (PhotoPickPopup)view.findViewById(R.id.pick_photo_panel);
		mPhotoPickPopup.prepare((BaseActivity)getActivitySafe());
		mPhotoPickPopup.setOnImageSelectedListener(new OnImageSelectedListener() {
			
			@Override
			public void onImageSelected(Uri imageUri) {
				onPhotoPicked(imageUri);
			}
		});
		mPhotoPickPopup.setOnPhotoViewListener(new OnPhotoViewListener() {
			
			@Override
			public void onPhotoView(Uri uri) {
				try {
					// A null uri asks for the camera. It writes to the temp file that
					// onActivityResult reads back under PICK_IMAGE, and when the file cannot be
					// made an error about the SD card is shown. A non-null uri opens that photo in
					// PhotoViewActivity with selection enabled.
					if (uri == null) {
						// no image given, take a new one with the camera
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File photo = FileUtils.getOutputMediaFile(getActivitySafe(), "temp_camera.jpg", true);
				        if (photo != null) {
				        	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
					        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					        startActivityForResult(intent, PICK_IMAGE);
				        } else {
							showErrorMessage(R.string.sd_card_not_mounted, 
											 R.string.check_sd_card);
				        }
						
					} else {
						Intent intent = new Intent(getActivitySafe(), PhotoViewActivity.class);
						intent.putExtra("image_filename", uri.toString());
						intent.putExtra("selectable", true);
						startActivityForResult(intent, RESULT_PHOTO_SELECT);
					}
				} catch (Exception e) {
				}
			}
		});
		
		mAddPostBtn = (ImageView)view.findViewById(R.id.add_post);
		mAddPostBtn.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View view) {
				// The add button toggles the option overlay.
				if (mAddPostOverlay.getVisibility() == View.VISIBLE) {
					showAddPostButtons(false);
				
				} else {
					showAddPostButtons(true);
				}
			}
		});
		mAddPostBtn.setVisibility(View.GONE);
		mAddPostOverlay = view.findViewById(R.id.add_post_overlay);
		mAddPostOverlay.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				// A tap on the overlay closes it only when the photo popup is not open, so a tap
				// there cannot strand the popup without its overlay.
				if (!mPhotoPickPopup.isOpened()) {
					showAddPostButtons(false);
				}
			}
		});
		mAddPostOverlay.setVisibility(View.GONE);
		mAddPostButtons = (ViewGroup) view.findViewById(R.id.add_post_buttons);
		mAddPostButtons.setVisibility(View.GONE);
		FontUtils.setFontForChilds(mAddPostButtons, Font.COND_BOLD);

		// init post options from the cached pref
		mPostOptions = new ArrayList<PostOption>();
		// Each JSON object in the cached "options" array becomes a PostOption; entries that are
		// not objects are skipped, and a parse error keeps the options read up to that point.
		String cache = Pref.getPrefString("last_post_options");
		if (!TextUtils.isEmpty(cache)) {
			try {
				JSONArray items = new JSONObject(cache).optJSONArray("options");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						if (item != null) {
							mPostOptions.add(new PostOption(item));
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
    	GetPostOptions getOptions = new GetPostOptions(getActivitySafe());
    	getOptions.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			// A failed or empty server reply keeps the cached options; only a non-empty list
    			// replaces them.
    			if (!method.hasError()) {
    				// set the remote result
    				ArrayList<PostOption> updatedOptions = ((GetPostOptions)method).getOptions();
    				if (!updatedOptions.isEmpty()) {
    					mPostOptions = updatedOptions;
    				}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	getOptions.call();
	}

	private void showAddPostButtons(boolean show) {
		// Shows or hides both the overlay and the button container, and swaps the add button icon
		// to match.
		int v = View.GONE;
		if (show) {
			v = View.VISIBLE;
		}
		mAddPostOverlay.setVisibility(v);
		mAddPostButtons.setVisibility(v);
		
		// Option buttons are inflated only while the container holds its single initial child.
		// After the first fill the count is higher, so options that arrive from the server later
		// are not shown, and an empty option list leaves the count at 1 so the next show tries
		// again.
		if (show && 1 == mAddPostButtons.getChildCount()) {
			// add buttons
			LayoutInflater infalter = LayoutInflater.from(getActivitySafe());
			for (int i = 0; i < mPostOptions.size(); i++) {
				PostOption po = mPostOptions.get(i);
				View btn = infalter.inflate(R.layout.view_add_post_option_btn, null);
				btn.setTag(po);
				btn.setOnClickListener(new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						// The tag carries the option, so the click records it for onPhotoPicked
						// and then opens the photo popup.
						mSelectedPostOption = (PostOption)v.getTag();
						mPhotoPickPopup.open();
					}
				});
				TextView text = (TextView)btn.findViewById(R.id.add_button);
				text.setText(po.getName().toUpperCase());
				text.setTypeface(FontUtils.getFont(getActivitySafe(), Font.SEMI_BOLD));
				
				mAddPostButtons.addView(btn);
			}
		}
		
		if (show) {
			mAddPostBtn.setImageResource(R.drawable.add_post_on_n_shadow);	
		} else {
			mAddPostBtn.setImageResource(R.drawable.add_post_btn);
		}
	}

	private void onLoadNewPostsDone() {
		// remove welcome post if needed
		mAdapter.removeWelcomePost();
		// Smooth scrolling to a position is used from platform level 11 up; older levels jump with
		// setSelection.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mList.smoothScrollToPositionFromTop(0, 0);
		} else {
			mList.setSelection(0);
		}
		this.mNewPostsBtn.setVisibility(View.GONE);
	}

	private void addPlayTip(ArrayList<FeedItem> items) {
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			if ((1 == item.getType() || 
				 2 == item.getType()) && 
				!item.hasTip() && 
				!item.isPlayed() && 
				!Pref.getPrefBoolean("feed_tip_play_showed")) {
				// show play tip
				item.setTip(getString(R.string.feed_tip_play), 2);
				Pref.setPrefBoolean("feed_tip_play_showed", true);
				break;
			}
		}
	}

	private void addBubbleTip(ArrayList<FeedItem> items) {
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			boolean gotOrNot = !item.isOwner() && (item.getType() == 0);
			boolean picChangeed = !item.isOwner() && (6 == item.getType());
			if ((item.isPlayed() || gotOrNot || picChangeed) && !item.hasTip() && !Pref.getPrefBoolean("feed_tip_bubble_showed")) {
				// show bubble tip
				item.setTip(getString(R.string.feed_tip_bubble), 1);
				Pref.setPrefBoolean("feed_tip_bubble_showed", true);
				break;
			}
		}
	}

	private void addLeagueTip(ArrayList<FeedItem> items) {
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			if (3 == item.getType() && !item.hasTip() && !Pref.getPrefBoolean("feed_tip_league_showed")) {
				// show league tip
				item.setTip(getString(R.string.feed_tip_share_league), 0);
				Pref.setPrefBoolean("feed_tip_league_showed", true);
				break;
			}
		}
	}
	
	private void addInutationTip(ArrayList<FeedItem> items) {
		// The first type 4 item without a tip gets the tip at position 0. The preference is set at
		// once, so the tip appears in one batch only, ever on this device.
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			if (4 == item.getType() && !item.hasTip() && !Pref.getPrefBoolean("feed_tip_intutation_showed")) {
				// show tip
				item.setTip(getString(R.string.feed_tip_intutation), 0);
				Pref.setPrefBoolean("feed_tip_intutation_showed", true);
				break;
			}
		}
	}
	
	private void addAddQuestionTip(ArrayList<FeedItem> items) {
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			if (5 == item.getType() && !item.hasTip() && !Pref.getPrefBoolean("feed_tip_add_question_showed")) {
				// show add question tip
				item.setTip(getString(R.string.feed_tip_add_question), 2);
				Pref.setPrefBoolean("feed_tip_add_question_showed", true);
				break;
			}
		}
	}

	private void addFeedbackTip(ArrayList<FeedItem> items) {
		// Same pattern for the first type 0 item, with the tip at position 3.
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			if (item.getType() == 0 && 
				!item.hasTip() && 
				!Pref.getPrefBoolean("feed_tip_feedback_showed")) {
				// show tip
				item.setTip(getString(R.string.feed_tip_feedback), 3);
				Pref.setPrefBoolean("feed_tip_feedback_showed", true);
				break;
			}
		}
	}
	
	private void addRemoveTip(ArrayList<FeedItem> items) {
		// The first loop checks whether this batch already has a tip at position 4. If not, the
		// first item that is not type 8 and has no tip gets one. No preference is set here, so
		// each new batch can get one remove tip until opening a row sets "feed_tip_remove_showed".
		boolean hasRemoveTip = false;
		for (int i = 0; !hasRemoveTip && i < items.size(); i++) {
			FeedItem item = items.get(i);
			if (4 == item.getTipPos()) {
				hasRemoveTip = true;
			}
		}
		
		if (!hasRemoveTip) {
			for (int i = 0; i < items.size(); i++) {
				FeedItem item = items.get(i);
				if (8 != item.getType() && 
					!item.hasTip() && 
					!Pref.getPrefBoolean("feed_tip_remove_showed")) {
					// show tip
					item.setTip(getString(R.string.feed_tip_remove), 4);
					break;
				}
			}
		}
	}

	private void trackItemClick(FeedItem item) {
		// Sends an "Item" property made of the item type label and the question type label joined
		// by "-", for example type 2 with question type 5 gives "QuestionGame-Birthday". Values
		// missing from either switch give "Unknown", and any exception is caught and ignored.
		try {
			JSONObject props = new JSONObject();
			
			String itemTypeText = "Unknown";
			switch (item.getType()) {
			case 5: {
				itemTypeText = "AddQuestion";
				break;
			}
			case 0: {
				itemTypeText = "FriendFeedback";
				break;
			}
			case 6: {
				itemTypeText = "ImageChanged";
				break;
			}
			case 1: {
				itemTypeText = "ExploreGame";
				break;
			}
			case 2: {
				itemTypeText = "QuestionGame";
				break;
			}
			case 8: {
				itemTypeText = "Welcome";
				break;
			}
			case 3: {
				itemTypeText = "League";
				break;
			}
			case 7: {
				itemTypeText = "Comment";
				break;
			}
			case 4: {
				itemTypeText = "Intuition";
				break;
			}
			}

			String qTypeText = "Unknown";
			switch (item.getQuestionType()) {
			case 12: {
				qTypeText = "Gender";
				break;
			}
			case 5: {
				qTypeText = "Birthday";
				break;
			}
			case 2: {
				qTypeText = "Relationship";
				break;
			}
			case 1: {
				qTypeText = "Hometown";
				break;
			}
			case 0: {
				qTypeText = "Profession";
				break;
			}
			case 7: {
				qTypeText = "Name";
				break;
			}
			case 8: {
				qTypeText = "Mail";
				break;
			}
			case 9: {
				qTypeText = "IAM";
				break;
			}
			case 10: {
				qTypeText = "Interests";
				break;
			}
			case 11: {
				qTypeText = "Bubbles";
				break;
			}
			case 6: {
				qTypeText = "Image";
				break;
			}
			case 3: {
				qTypeText = "SingerBand";
				break;
			}
			case 4: {
				qTypeText = "TvMovie";
				break;
			}
			
			case 22: {
				qTypeText = "FavoriteFood";
				break;
			}
			case 21: {
				qTypeText = "DreamJob";
				break;
			}
			case 23: {
				qTypeText = "FavoritePet";
				break;
			}
			case 25: {
				qTypeText = "RoleModel";
				break;
			}
			case 24: {
				qTypeText = "Fashion";
				break;
			}
			case 20: {
				qTypeText = "DesertedIsland";
				break;
			}
			case 26: {
				qTypeText = "DreamDate";
				break;
			}
			}
			props.put("Item", itemTypeText + "-" + qTypeText);
			((App)getActivitySafe().getApplication()).trackMixpanel("FeedItemClick", props);
		} catch (Exception e) {}
	}

	private void loadOlderContent() {
		Logger.l("loadOlderContent");
		// The order id of the oldest loaded item is the cursor for the next older page; with no
		// adapter, no rows or no oldest item nothing loads.
		if (mAdapter != null && !mAdapter.isEmpty()) {
			FeedItem lastItem = mAdapter.getOldestItem();
			if (lastItem != null) {
				loadContent(true, String.valueOf(lastItem.getOrderId()));
			}
		}
	}

	private void initFlipTip(View view) {
		// The tip starts hidden. showFlipTip is called from updateHeader, and the got-it button or
		// the new-posts notification hides it again.
		mFlipTip = view.findViewById(R.id.flip_tip);
		TextView text = (TextView)mFlipTip.findViewById(R.id.flip_tip_text);
		text.setTypeface(FontUtils.getFont(view.getContext(), Font.REGULAR));
		TextView gotIt = (TextView)mFlipTip.findViewById(R.id.got_it);
		gotIt.setTypeface(FontUtils.getFont(view.getContext(), Font.COND_BOLD));
		gotIt.setLineSpacing(-20f, 1f);
		gotIt.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View view) {
				hideFlipTip();
			}
		});
		
		mFlipTip.setVisibility(View.GONE);
	}

	private void showFlipTip() {
		mFlipTip.setVisibility(View.VISIBLE);
	}

	private void hideFlipTip() {
		mFlipTip.setVisibility(View.GONE);
		
	}

	/**
	 * Loads the newest page straight away, without checking or setting mLoading and without the
	 * spinner; the rows are inserted at the top with direction -1.
	 */
	private void loadNewPosts() {
		// load feed
		GetFeed getFeed = new GetFeed(getActivitySafe(), false, null, mFeedType);
        getFeed.setListener(new APIMethodListener() {
    		
    		@Override
    		public void onPreCall() {
    		}
    		
    		@Override
    		public void onPostCall(APIMethod method) {
    			if (getActivitySafe() != null) {
        			if (method.hasError()) {
        				// The button is hidden on failure as well as on success; onContentLoaded
        				// hides it only when rows were added.
        				mNewPostsBtn.setVisibility(View.GONE);
        				
        			} else {
    					GetFeed gf = (GetFeed)method;
		    			onContentLoaded(gf.getItems(), -1);
		    			mNewPostsBtn.setVisibility(View.GONE);
        			}
    			}
    		}
    		
    		@Override
    		public void onCancelled() {
    		}
    	});
    	getFeed.call();
	}

	private void loadNewerContent() {
		Logger.l("mProgress=" + mProgress + ", loading=" + mLoading);
		// A null mProgress means onCreateView has not run yet, so a resume before the view exists
		// loads nothing; a running load also skips.
		if (mProgress != null && !mLoading) {
			loadContent(false, null);
		}
	}

	private void onExploreGameClicked(FeedItem item) {
		// The selected question types go to the server only while the filters are visible, and an
		// empty selection counts as none.
		mWorkItem = item;
		((MainActivity) getActivitySafe()).showProgress(true);
		String qTypes = null;
		if (mFilters != null && mFilters.getVisibility() == View.VISIBLE) {
			qTypes = mFilters.getSelectedQuestionTypes();
			if (TextUtils.isEmpty(qTypes)) {
				qTypes = null;
			}
		}
		GetExploreGame getExplore = new GetExploreGame(getActivitySafe(), item.getItemId(), 0, qTypes);
		getExplore.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (getActivitySafe() != null) {
					((MainActivity) getActivitySafe()).showProgress(false);
					GetExploreGame getExplore = (GetExploreGame) method;
					if (getExplore.hasError() || getExplore.getResult() == null) {
						showDefaultErrorMessage(new Runnable() {

							@Override
							public void run() {
								// The retry uses the current mWorkItem, which may belong to
								// another item if a different action started meanwhile.
								onExploreGameClicked(mWorkItem);
							}
						});

					} else {
						PackCard pc = getExplore.getResult();
						// An expired pack only marks the row as expired. A pack with questions
						// opens the game with no item attached. A played pack with no questions
						// copies its answer stats into the item, marks it played and opens the
						// game with that item. Any other result just hides the progress.
						if (pc.isExpired()) {
							mWorkItem.setExpired(true);
							mAdapter.updateItem(mWorkItem);
						
						} else if (pc.getQuestionsCount() > 0) {
							pc.setObdarexId(mWorkItem.getFromObdarexId());
							pc.setItemId(mWorkItem.getItemId());
							ExploreGameFragment gameFragment = ExploreGameFragment
									.newInstance(pc, null, 0);
							gameFragment.setFeedItemUpdater(FeedFragment.this);
							switchToFragment(gameFragment);

						} else if (pc.isPlayed()) {
							pc.setObdarexId(mWorkItem.getFromObdarexId());
							pc.setItemId(mWorkItem.getItemId());
							mWorkItem.addAnswerStats(pc.getAnswers());
							mWorkItem.setPlayed(true);
							ExploreGameFragment gameFragment = ExploreGameFragment.newInstance(pc, mWorkItem, 0);
							gameFragment.setFeedItemUpdater(FeedFragment.this);
							switchToFragment(gameFragment);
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

	private void onAddQuestionClicked(final FeedItem item) {
		mWorkItem = item;
		((MainActivity) getActivitySafe()).showProgress(true);
		// Question data is requested by the item's question type, not by its item id.
		GetQuestionData getData = new GetQuestionData(getActivitySafe(), item.getQuestionType());
		getData.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (getActivitySafe() != null) {
					((MainActivity) getActivitySafe()).showProgress(false);
					GetQuestionData getData = (GetQuestionData) method;
					if (getData.hasError() || getData.getResult() == null) {
						showDefaultErrorMessage(new Runnable() {

							@Override
							public void run() {
								onAddQuestionClicked(mWorkItem);
							}
						});

					} else {
						try {
							QuestionData qd = getData.getResult();
							// The category and the question are each built from their own JSON
							// object parsed from the same string form of the reply, and the
							// question type is then overwritten with the item's.
							JSONObject qcJSON = new JSONObject(qd.toString());
							QuestionsCategory qc = new QuestionsCategory(qcJSON);
							JSONObject qJSON = new JSONObject(qd.toString());
							Question q = new Question(qJSON);
							q.setType(mWorkItem.getQuestionType());
							
							QuestionsEditBaseFragment editFragment = null;
							// The answer input type picks the editor: 3 and 4 use autocomplete,
							// with the multi-choice flag only for 4; 1 uses the date editor, 0 the
							// country editor and 2 the picker. Any other value opens nothing.
							switch (qd.getAnswerInputType()) {
								case 3: 
								case 4: {
									// 4 is the multi choice autocomplete
									editFragment = QuestionsEditAutoCompleteFragment.newInstance(
											qc, q, qd, 4 == qd.getAnswerInputType());
								
									break;
								}
								case 1: {
									editFragment = QuestionsEditDateFragment.newInstance(qc, q, qd);
															
									break;
								}
								case 0: {
									editFragment = QuestionsEditCountryFragment.newInstance(qc, q, qd);
								
									break;
								}
								case 2: {
									editFragment = QuestionsEditPickerFragment.newInstance(qc, q, qd);
									
									break;
								}
							}
							
							if (editFragment != null) {
								editFragment.setFeedItemUpdater(FeedFragment.this, mWorkItem);
								switchToFragment(editFragment);
							}

						} catch (Exception e) {
							Logger.l(e);
						}
					}
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		getData.call();
	}

	private void onQuestionGameClicked(FeedItem item) {
		// Same flow as onExploreGameClicked, without the filter types and without a branch for
		// played packs, so a played pack with no questions opens nothing.
		mWorkItem = item;
		((MainActivity) getActivitySafe()).showProgress(true);
		GetQuestionGame getExplore = new GetQuestionGame(getActivitySafe(), item.getItemId(), 0);
		getExplore.setListener(new APIMethodListener() {

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				if (getActivitySafe() != null) {
					((MainActivity) getActivitySafe()).showProgress(false);
					GetQuestionGame getExplore = (GetQuestionGame) method;
					if (getExplore.hasError() || getExplore.getResult() == null) {
						showDefaultErrorMessage(new Runnable() {

							@Override
							public void run() {
								onQuestionGameClicked(mWorkItem);
							}
						});

					} else {
						PackCard pc = getExplore.getResult();
						if (pc.isExpired()) {
							mWorkItem.setExpired(true);
							mAdapter.updateItem(mWorkItem);
						
						} else if (pc.getQuestionsCount() > 0) {
							pc.setObdarexId(mWorkItem.getFromObdarexId());
							pc.setItemId(mWorkItem.getItemId());
							ExploreGameFragment gameFragment = ExploreGameFragment.newInstance(pc, null, 0);
							gameFragment.setFeedItemUpdater(FeedFragment.this);
							switchToFragment(gameFragment);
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

	private void loadProfile(final String obdarexId) {
		// Requests for the signed-in user's own id are skipped here as well as in the callers; a
		// successful reply opens the contact details screen built from the raw response.
		if (!Pref.isMyObdarexId(obdarexId)) {
			((MainActivity)getActivitySafe()).showProgress(true);
	    	GetProfile getProfile = new GetProfile(getActivitySafe(), obdarexId);
	        getProfile.setListener(new APIMethodListener() {
	    		
	    		@Override
	    		public void onPreCall() {
	    		}
	    		
	    		@Override
	    		public void onPostCall(APIMethod method) {
	    			if (getActivitySafe() != null) {
	    				((MainActivity)getActivitySafe()).showProgress(false);
	    				final GetProfile gp = (GetProfile)method;
	    				if (gp.hasError()) {
	    					showDefaultErrorMessage(new Runnable() {
	    						@Override
	    						public void run() {
	    							loadProfile(obdarexId);
	    						}
	    					});
	    					
	    	    		} else {
	    	    			ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(gp.getResponse());
	    	    	        switchToFragment(fragment);
	    	    			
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

}

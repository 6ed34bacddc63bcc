/*
 * Shows the list of bubbles people left on one feed item and lets a non-owner add their own. After
 * the view is built, a delayed call fetches the bubbles with GetItemBubbles and fills
 * BubbleListAdapter. The add button fetches the item's bubble options, and for item type 2 also
 * fetches a title with GetMyItemBubbles, then starts BubbleGameActivity for a result. The chosen
 * options come back through onActivityResult and are sent as ids with SetItemBubble; a success
 * reloads the list and refreshes the feed item. Every network callback first checks that the
 * fragment still has an activity, and errors offer a retry of the same call.
 */
package com.obdarex.ui.fragments.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.BubblerItem;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.obdarex.GetMyItemBubbles;
import com.obdarex.api.methods.obdarex.SetItemBubble;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.views.ProfileImageView;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ResultIntentBuilder;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class BubblesFragment extends ItemFeedbackListFragment implements ResultIntentBuilder {

	private static final String ARG_FEED_ITEM = "item";
	
	/**
	 * Request code passed by startBubbleScreen to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_BUBBLE = 10001;	
	
	/**
	 * Read from the arguments in onCreateView; every API call below uses its item id, so none of
	 * them may run before onCreateView.
	 */
	private FeedItem mItem;
	
	private View mProgress;
	
	private ListView mList;
	
	private BubbleListAdapter mAdapter;
	
	/**
	 * The fragment must be created here, because onCreateView reads the item back from these
	 * arguments and would fail if they were absent.
	 */
	public static BubblesFragment newInstance(FeedItem card) {
		
		BubblesFragment fragment = new BubblesFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_FEED_ITEM, card);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		View view = inflater.inflate(R.layout.frag_bubbles, container, false);	
		FontUtils.setFontForChilds((ViewGroup)view, FontUtils.Font.REGULAR);
		
		mItem = getArguments().getParcelable(ARG_FEED_ITEM);		

		mProgress = view.findViewById(R.id.progress);
		
		mList = (ListView)view.findViewById(R.id.list);
		
		View addBubbleBtn = view.findViewById(R.id.add_bubble);
		addBubbleBtn.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {		
				loadMyBubblesAndStartBubble();
			}
			
		});
		
		// Owners see the add button but cannot press it; half alpha marks it as disabled.
		if (mItem.isOwner()) {
			addBubbleBtn.setEnabled(false);
			ViewHelper.setAlpha(addBubbleBtn, 0.5f);
		}
		
		// The first load waits 500 ms; the activity check skips it if the fragment was detached
		// during that delay.
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (getActivitySafe() != null) {
					loadContent();
				}
			}
		}, 500);
		
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful bubble-game result that carries data is handled; any other request
		// code or a cancel is ignored.
		if (REQUEST_BUBBLE == requestCode && Activity.RESULT_OK == resultCode && null != data) {
			
			// The game activity returns the picked options under "result_bubbles"; a missing list
			// sends nothing.
			ArrayList<BubbleOption> bubbles = data.getParcelableArrayListExtra("result_bubbles");
			if (null != bubbles) {
				sendBubbles(bubbles);
			}
		}
	}
	
	@Override
	public void buildResultIntent(Intent intent) {
		
	}

	/**
	 * Nothing is fetched; the base class is told at once that loading has finished.
	 */
	@Override
	protected void loadOlderContent() {
		
		// NIY
		onLoadingDone();
	}

	/**
	 * Fetches all bubbles for the item and passes them to onLoadContentDone; it is also called
	 * again after a bubble is sent.
	 */
	private void loadContent() {
		
		GetItemBubbles get = new GetItemBubbles(getActivitySafe(), mItem.getItemId());
		get.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivitySafe() != null) {
					
					if (method.hasError()) {
						
						// The runnable passed here repeats the whole fetch if the user chooses to
						// retry.
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadContent();
							}
						});
					} else {
					
						// The progress view is hidden only on success, so it stays up through
						// errors and retries.
						mProgress.setVisibility(View.GONE);
						
						GetItemBubbles get = (GetItemBubbles)method;
						onLoadContentDone(get.getResult());	
					}					
				}				
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		get.call();
	}
	
	/**
	 * A null or empty result leaves the current adapter, if any, in place, so the list does not
	 * change.
	 */
	private void onLoadContentDone(ArrayList<BubblerItem> items) {
		
		if (null != items && !items.isEmpty()) {
			
			mAdapter = new BubbleListAdapter(getActivitySafe(), items);
			mList.setAdapter(mAdapter);
			// Scrolls to the last row, so the end of the list is shown first.
			mList.setSelection(mAdapter.getCount() - 1);
		}
	}
	
	/**
	 * Sends only the option ids, in list order; for options with ids 3 and 7 the request carries
	 * {3, 7}.
	 */
	private void sendBubbles(final ArrayList<BubbleOption> bubbles) {
		
		int[] values = new int[bubbles.size()];
		for (int i=0; i < values.length; i++) {
			values[i] = bubbles.get(i).getId();
		}
		
		SetItemBubble set = new SetItemBubble(getActivitySafe(), mItem.getItemId(), values);
		set.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivitySafe() != null) {
					if (method.hasError()) {
						
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								// The retry reuses the same option list, so the same ids are sent
								// again.
								sendBubbles(bubbles);
							}
						});
					} else {
						
						// After a successful send the list is fetched again and the feed item is
						// refreshed so both show the new bubble.
						loadContent();						
						refreshFeedWorkItem();
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		set.call();
	}
	
	/**
	 * Fetches the item's bubble options and existing bubbles before opening the game screen.
	 */
	private void loadMyBubblesAndStartBubble() {
		
		GetItemBubbles get = new GetItemBubbles(getActivitySafe(), mItem.getItemId());
		get.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivitySafe() != null) {
					
					// The activity's progress is turned off on every outcome, before the error
					// dialog or before the next step.
					if (method.hasError()) {
						((MainActivity)getActivitySafe()).showProgress(false);
						
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadMyBubblesAndStartBubble();
							}
						});
					} else {
						
						GetItemBubbles get = (GetItemBubbles)method;
						// Question items need their title fetched first
						if (2 == get.getItemType()) {
							
							// The progress stays on here; getQuestionTitleAndStartBubble turns it
							// off when its own call returns.
							getQuestionTitleAndStartBubble(get.getBubbleOptions(), get.getBubbleItems());
						} else {
							((MainActivity)getActivitySafe()).showProgress(false);
							// A null title makes startBubbleScreen choose one from the item type.
							startBubbleScreen(null, get.getBubbleOptions(), get.getBubbleItems());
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
	
	/**
	 * Second request in the chain: it only supplies the title, while the options and existing
	 * bubbles are carried over from the first request.
	 */
	private void getQuestionTitleAndStartBubble(final ArrayList<BubbleOption> options, final ArrayList<BubbleOption> myBubbles) {
		
		GetMyItemBubbles get = new GetMyItemBubbles(getActivitySafe(), mItem.getItemId());
		get.setListener(new APIMethod.APIMethodListener() {
			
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
								getQuestionTitleAndStartBubble(options, myBubbles);
							}
						});
					} else {
						
						GetMyItemBubbles get = (GetMyItemBubbles)method;	
						startBubbleScreen(get.getQuestionTitle(), options, myBubbles);
					}
				}				
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		get.call();       
	}
	
	/**
	 * Builds the intent for BubbleGameActivity. When no title is given it picks one from the item
	 * type: a string resource for types 0, 1, 2 and 6, the category name for 5, the description
	 * for 9, and an empty string for any other type.
	 */
	private void startBubbleScreen(String qTitle, ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles) {
		
		try {
			
			String title = "";
			if (TextUtils.isEmpty(qTitle)) {
				
				// Fall back to a title based on the item type
				switch(mItem.getType()) {
				
				case 0:
					title = getActivitySafe().getString(R.string.got_or_not);
					break;
					
				case 1:
				case 2:
					title = getActivitySafe().getString(R.string.first_impression);
					break;
					
				case 5:	
					title = mItem.getCategoryName();
					break;
					
				case 6:
					title = getActivitySafe().getString(R.string.new_profile_picture);
					break;
					
				case 9:
					title = mItem.getDesc();
					break;

				default:
					break;
				}
			} else {
				title = qTitle;
			}

			// The game activity receives the target id, the title, the whole feed item, a flag to
			// send bubbles, and the existing and available options.
			Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
			intent.putExtra("obdarex_id", mItem.getTargetObdarexId());
			intent.putExtra("title", title);
			intent.putExtra("feed_item", mItem);
			intent.putExtra("send_bubbles", true);
			intent.putExtra("existing_bubbles", myBubbles);
			intent.putExtra("bubbles", options);				
			
			// The activity, not the fragment, starts the game; the result comes back under
			// REQUEST_BUBBLE.
			getActivitySafe().startActivityForResult(intent, REQUEST_BUBBLE);	
			getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);							
		
		} catch (Exception e) { 
			
			// Any exception here, including a null activity, is logged and the game screen is
			// simply not opened.
			Logger.l(e);			
		}
	}
	
	/**
	 * Binds each BubblerItem to a row with photo, "name: content" text and date.
	 */
	private class BubbleListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		private Context mContext;
		
		private ArrayList<BubblerItem> mItems;
		
		private int mBubblersPadding;
	    private int mBubblerItemSize;
		
		public BubbleListAdapter(Context context, ArrayList<BubblerItem> items) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mItems = items;
			
			// Splits the screen width less 24 dp into eight slots, then takes 10% of a slot as
			// padding. For a 1080 px screen at 3x density: 1080 - 72 = 1008, 1008 / 8 = 126,
			// padding 12, size 126 - 12 = 114.
			final int maxHolderWidth = ViewUtils.getScreenSize(context).x - ViewUtils.dipToPixels(context, 24);
			mBubblerItemSize = maxHolderWidth / 8;
			mBubblersPadding = (int) (mBubblerItemSize * 0.1f);
			mBubblerItemSize -= mBubblersPadding;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is offered, and its views
			// are kept in a ViewHolder tag.
			if (view == null) {
				
				view = mInflater.inflate(R.layout.list_item_bubble, null);
				
				holder = new ViewHolder();	
				
				holder.mContent = (TextView)view.findViewById(R.id.content);
				holder.mDate = (TextView)view.findViewById(R.id.date);
				holder.mDate.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
				
				holder.mPhoto = (ProfileImageView)view.findViewById(R.id.photo);
				
				view.setTag(holder);
				
				
			} else {
				holder = (ViewHolder)view.getTag();				
			}
			
			BubblerItem item = mItems.get(position);						
			
			// Clears the photo left over from a recycled row; if the user has no image URL it
			// stays empty.
			holder.mPhoto.setImageBitmap(null);
			
            String profileImageURL = Globals.getInstance().getUserImage(mContext, item.getObdarexId(), null, 50);
			
			if (!StringUtils.isEmpty(profileImageURL)) {
				
				ImageLoader.with(mContext).load(profileImageURL)
					.placeholder(R.drawable.placeholder_pic).into(holder.mPhoto);
			}
			
			// The name and ": " get the bold span and the content gets the regular span. For name
			// "Ana" and content "hi", bold covers 0 to 5 and regular covers 5 to 7.
			SpannableStringBuilder sb = new SpannableStringBuilder();
			int startIndex = sb.length();
			String nameStr = item.getName() + ": ";
			sb.append(nameStr);
			CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, FontUtils.Font.BOLD));
			boldFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			sb.setSpan(boldFont, startIndex, startIndex + nameStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			startIndex += nameStr.length();
			sb.append(item.getContent());
			CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
			regularFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			sb.setSpan(regularFont, startIndex, startIndex + item.getContent().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			holder.mContent.setText(sb);
			holder.mDate.setText(StringUtils.getBubblingDateString(item.getDate()));
			
			return view;
		}
		
		private class ViewHolder {
			
			ProfileImageView mPhoto;
			TextView mContent;
			TextView mDate;
		}		
	}
}

/*
 * Binds a list of FeedItem objects to recycled feed card rows for a SwipeListView and keeps that
 * list merged and ordered. The list passed to the constructor is held and changed in place by
 * addItems, remove, both updateItem methods and removeWelcomePost, and each of them calls
 * notifyDataSetChanged so that getView binds the rows again. getView inflates a card once and
 * attaches click listeners that look up the current FeedItem or position from view tags. On every
 * call it refreshes those tags, the text, the counts, the buttons and the tips through the private
 * update helpers. Clicks go to the OnFeedItemClickedListener, and showTip places an optional tip
 * once the row has a measured size.
 */
package com.obdarex.ui.fragments.feed;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.data.CommentItem;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.GameItem;
import com.obdarex.ui.views.FeedItemImage;
import com.obdarex.ui.views.swipelistview.SwipeListView;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

/**
 * Adapter over a shared, mutable list of feed items, with one row layout whose parts are shown,
 * hidden or filled in according to each item's type, ownership and played state.
 */
public class FeedAdapter extends BaseAdapter {
	
	/**
	 * Values compared against FeedItem.getTipPos() in showTip; any other value leaves both tip
	 * arrows hidden but still shows the bottom tip text.
	 */
	public static final int TIP_POS_BTN_1 = 0;
	public static final int TIP_POS_BTN_2 = 1;
	public static final int TIP_POS_ACTION_ABOVE = 2;
	public static final int TIP_POS_ACTION_BELOW = 3;
	public static final int TIP_POS_SIDE = 4;
	
	/**
	 * Callbacks for every click the cards can produce; the adapter only forwards the FeedItem, id
	 * or position and does not act on these clicks itself.
	 */
	public interface OnFeedItemClickedListener {
		void onFeedItemClicked(FeedItem fi, View imageView);
		void onContextTextClicked(String obdarexId);
		void startBubbleGame(FeedItem fi);
		void startBubbleCommentsActivity(int tab, FeedItem item);
		void onProfilePicClicked(FeedItem fi);
		void onCardAction(int action, FeedItem fi, int position);
	}
	
	private Activity mContext;
	private LayoutInflater mInflater;
	private OnFeedItemClickedListener mListener;
	/**
	 * The same list object the caller passed in, not a copy, so every change made here is also
	 * seen by the caller, and changes made by the caller are seen here.
	 */
	private ArrayList<FeedItem> mItems;
	/**
	 * Top padding in pixels, applied only to the row at position 0; every other row gets zero
	 * padding.
	 */
	private int mInitalTopPadding;
	/**
	 * Optional; when set, getView closes any swiped-open row before binding.
	 */
	private SwipeListView mList;
	/**
	 * The parent of the card front of the last row that showed a side tip; it stays null until a
	 * side tip has been shown.
	 */
	private View mRemoveHintView;
	
	public FeedAdapter(Activity context, ArrayList<FeedItem> items, OnFeedItemClickedListener listener, int initalTopPadding) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItems = items;
		mListener = listener;
		mInitalTopPadding = initalTopPadding;
		Logger.l("new feed adapter");
	}
	
	/**
	 * Returns the item with the smallest positive orderId, skipping items whose orderId is zero or
	 * negative; for example, orderIds 5, 0, 3, 9 give the item with 3. Returns null if the list is
	 * empty or no orderId is positive.
	 */
	public FeedItem getOldestItem() {
		FeedItem retVal = null;
		for (FeedItem item : mItems) {
			if (item.getOrderId() > 0) {
				if (retVal == null) retVal = item;
				else if (item.getOrderId() < retVal.getOrderId()) {
					retVal = item;
				}
			}
		}
		return retVal;
	}
	
	public void setList(SwipeListView list) {
		mList = list;
	}
	
	/**
	 * Removes by adapter position, so the index must match the position the list currently shows;
	 * an index out of range throws.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first item whose type is 8 and stops there, so a second item of that type
	 * stays in the list. Removing through the iterator avoids a ConcurrentModificationException
	 * while looping.
	 */
	public void removeWelcomePost() {
		ListIterator<FeedItem> iter = mItems.listIterator();
		while (iter.hasNext()){
		    FeedItem item = iter.next();
		    if (8 == item.getType()) {
		    	iter.remove();
		    	notifyDataSetChanged();
		    	break;
		    }
		}
	}
	
	/**
	 * Matches by reference (==), not by itemId, so playedItem must be the very object held in the
	 * list. The new item takes over the old orderId so that its place in the order does not
	 * change. If nothing matches, the list stays as it was, but the adapter still notifies.
	 */
	public void updateItem(FeedItem playedItem, FeedItem updatedItem) {
		for (int i = 0; i < mItems.size(); i++) {
			FeedItem oldItem = mItems.get(i);
			if (oldItem == playedItem) {
				long oldOrderId = oldItem.getOrderId();
				updatedItem.setOrderId(oldOrderId);
				mItems.set(i, updatedItem);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Matches on itemId through equals, so each item in the list must have a non-null itemId. Only
	 * the first match is replaced, and fi takes over its orderId so that the row keeps its
	 * position.
	 */
	public void updateItem(FeedItem fi) {
		String itemId = fi.getItemId();
		for (int i = 0; i < mItems.size(); i++) {
			FeedItem oldItem = mItems.get(i);
			if (oldItem.getItemId().equals(itemId)) {
				long oldOrderId = oldItem.getOrderId();
				fi.setOrderId(oldOrderId);
				mItems.set(i, fi);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Merges new items into the list. An incoming item whose itemId is already present replaces
	 * the existing entry in place and is removed from the caller's items list. The rest are
	 * appended, and then the whole list is sorted. insertDirection is only logged; the sort alone
	 * decides where items end up.
	 */
	public void addItems(ArrayList<FeedItem> items, int insertDirection) {
		Logger.l("addItems to adapter, dir:" + insertDirection);
		
		//remove items if it already in list
		ListIterator<FeedItem> iter = items.listIterator();
		// The iterator's remove is needed because items is changed while it is walked; after this
		// loop, items holds only ids that were not in mItems.
		while (iter.hasNext()){
		    FeedItem item = iter.next();
		    String itemId = item.getItemId();
		    for (int i = 0; i < mItems.size(); i++) {
		    	if (mItems.get(i).getItemId().equals(itemId)) {
		    		//same item. replace the existing one with the new one
		    		mItems.set(i, item);
		    		iter.remove();
		    		break;
		    	}
		    }
		}
		
		mItems.addAll(items);
		
		//sort by orderId
		Collections.sort(mItems, new Comparator<FeedItem>() {
			// Sorts in descending orderId, with the highest first; for example, orderIds 2, 7, 5
			// come out as 7, 5, 2. Equal orderIds compare as 0, and Collections.sort is stable, so
			// such items keep their earlier relative order.
			public int compare(FeedItem lhs, FeedItem rhs) {
				return lhs.getOrderId() > rhs.getOrderId() ? -1 : (lhs.getOrderId() < rhs.getOrderId()) ? 1 : 0;
			}
		});
		
		notifyDataSetChanged();
	}
	
	public View getViewWithRemoveHint() {
		return mRemoveHintView;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The row id is just the position, so ids are not stable when items are inserted, removed or
	 * sorted.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Runs on every bind, so drawing any row collapses a row that was swiped open.
		if (mList != null) {
			mList.closeOpenedItems();
		}
		
		ViewHolder holder;
		
		// Heavy setup happens only when a row is first inflated. The listeners attached here must
		// not capture a FeedItem or a position, because the view is reused for other items; they
		// read the current one from view tags that are refreshed on every bind further down.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_feed, null);
			FontUtils.setFontForChilds((ViewGroup)convertView, Font.REGULAR);
			holder = new ViewHolder();
			holder.mContextString = (TextView)convertView.findViewById(R.id.context_string);
			holder.mContextString.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					// The tag is the context user id set on each bind; it may be null, in which
					// case the click does nothing.
					String obdarexId = (String)v.getTag();
					if (obdarexId != null) {
						mListener.onContextTextClicked(obdarexId);	
					}
				}
			});
			holder.mFront = convertView.findViewById(R.id.front);
			holder.mProfileImage = (ImageView)convertView.findViewById(R.id.profile_image);
			holder.mProfileImage.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					// The tag is null for the item types that show the fixed image, which turns
					// this click into a no-op.
					FeedItem item = (FeedItem)v.getTag();
					if (item != null) {
						mListener.onProfilePicClicked(item);
					}
				}
			});
			holder.mName = (TextView)convertView.findViewById(R.id.name);
			holder.mName.setTypeface(FontUtils.getFont(mContext, Font.BOLD));
			holder.mType = (TextView)convertView.findViewById(R.id.post_type);
			holder.mTime = (TextView)convertView.findViewById(R.id.time);
			holder.mDesc = (TextView)convertView.findViewById(R.id.item_desc);
			holder.mDesc.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
			holder.mBubblesText = (TextView)convertView.findViewById(R.id.item_bubbles_value);
			holder.mBubblesText.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(0, item);
				}
			});
			holder.mCommentsTitle = (TextView)convertView.findViewById(R.id.item_comments_title);
			holder.mCommentsTitle.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(1, item);
				}
			});
			holder.mCommentsTitle.setTypeface(FontUtils.getFont(mContext, Font.BOLD));
			holder.mCommentsText = (TextView)convertView.findViewById(R.id.item_comments_value);
			holder.mCommentsText.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(1, item);
				}
			});
			holder.mCommentsMore = (TextView)convertView.findViewById(R.id.item_comments_more);
			holder.mCommentsMore.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(1, item);
				}
			});
			holder.mGamesTitle = (TextView)convertView.findViewById(R.id.item_games_title);
			holder.mGamesTitle.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(2, item);
				}
			});
			holder.mGamesTitle.setTypeface(FontUtils.getFont(mContext, Font.BOLD));
			holder.mGamesText = (TextView)convertView.findViewById(R.id.item_games_value);
			holder.mGamesText.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					FeedItem item = (FeedItem)v.getTag();
					mListener.startBubbleCommentsActivity(2, item);
				}
			});
			holder.mFooter = convertView.findViewById(R.id.item_footer);
			holder.mFooterDiv = convertView.findViewById(R.id.item_footer_div);
			holder.mBtn1 = (TextView)convertView.findViewById(R.id.item_btn_1);
			holder.mBtn1.setTypeface(FontUtils.getFont(mContext, Font.SEMI_BOLD));
			holder.mBtn2 = (TextView)convertView.findViewById(R.id.item_btn_2);
			holder.mBtn2.setTypeface(FontUtils.getFont(mContext, Font.SEMI_BOLD));
			holder.mImage = (FeedItemImage)convertView.findViewById(R.id.item_image);
			holder.mImage.setListener(mListener);
			//setup bottom tip
			holder.mBottomTip = convertView.findViewById(R.id.bottom_tip);
			holder.mBottomTipText = ((TextView)holder.mBottomTip.findViewById(R.id.tip_text));
			holder.mBottomTipText.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
			TextView gotIt = (TextView)holder.mBottomTip.findViewById(R.id.got_it);
			gotIt.setTypeface(FontUtils.getFont(mContext, Font.COND_BOLD));
			// A negative extra spacing of 20 pixels, with multiplier 1, pulls the lines of the
			// got-it label closer together.
			gotIt.setLineSpacing(-20.0f, 1.0f);
			// Tagging the button with its tip container lets the shared listener hide the right
			// tip without reaching the holder.
			gotIt.setTag(holder.mBottomTip);
			gotIt.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					View tip = (View)v.getTag();
					tip.setVisibility(View.GONE);
					((FeedItem)tip.getTag()).setTip("", -1);
				}
			});
			holder.mBottomTipArrowDown = holder.mBottomTip.findViewById(R.id.bottom_tip_arrow_down);
			holder.mBottomTipArrowUp = holder.mBottomTip.findViewById(R.id.bottom_tip_arrow_up);
			holder.mBottomTip.setVisibility(View.GONE);
			//setup side tip
			holder.mSideTip = convertView.findViewById(R.id.side_tip);
			holder.mSideTipText = ((TextView)holder.mSideTip.findViewById(R.id.tip_text));
			holder.mSideTipText.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));
			TextView sideTipGotIt = (TextView)holder.mSideTip.findViewById(R.id.got_it);
			sideTipGotIt.setTypeface(FontUtils.getFont(mContext, Font.COND_BOLD));
			sideTipGotIt.setLineSpacing(-20.0f, 1.0f);
			sideTipGotIt.setTag(holder.mSideTip);
			sideTipGotIt.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					View tip = (View)v.getTag();
					tip.setVisibility(View.GONE);
					((FeedItem)tip.getTag()).setTip("", -1);
					
					// Undoes the -10dp slide that showTip gave the card front: translationXBy adds
					// +10dp, which brings it back to zero, as long as the front is not moved
					// anywhere else in between.
					View front = (View)tip.getParent();
					ViewPropertyAnimator.animate(front)
					.setDuration(300)
					.translationXBy(ViewUtils.dipToPixels(mContext, 10))
					.start();
					
					// Stores that the remove tip was dismissed; this adapter does not read the
					// flag itself.
					Pref.setPrefBoolean("feed_tip_remove_showed", true);
				}
			});
			holder.mSideTip.setVisibility(View.GONE);
			
			holder.mRemoveBtn = convertView.findViewById(R.id.remove_btn);
			FontUtils.setFontForChilds((ViewGroup)holder.mRemoveBtn, Font.SEMI_BOLD);
			holder.mRemoveBtn.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					// The tag is the row position set on each bind. The item is fetched from
					// mItems at click time, so the list must not have shrunk since that bind.
					// Action 0 is sent here and action 1 from the report button.
					int t= (Integer)v.getTag();
					Logger.l("dismiss: " + t);
					mListener.onCardAction(0, mItems.get(t), t);
				}
			});
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.mRemoveBtn.getLayoutParams();
			// Each swipe button takes 30% of the screen width; for example, a 1080 px wide screen
			// gives 324 px.
			lp.width = (int) (ViewUtils.getScreenSize(convertView.getContext()).x *0.3f);
			holder.mRemoveBtn.setLayoutParams(lp);
			holder.mReportBtn = convertView.findViewById(R.id.report_btn);
			FontUtils.setFontForChilds((ViewGroup)holder.mReportBtn, Font.SEMI_BOLD);
			holder.mReportBtn.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					int t= (Integer)v.getTag();
					Logger.l("dismiss: " + t);
					mListener.onCardAction(1, mItems.get(t), t);
				}
			});
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)holder.mReportBtn.getLayoutParams();
			lp1.width = (int) (ViewUtils.getScreenSize(convertView.getContext()).x * 0.3f);
			holder.mReportBtn.setLayoutParams(lp1);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The holder is null only if a recycled view has no ViewHolder tag; in that case the view
		// is returned as it is, without binding.
		if (holder != null) {
			Logger.l("update feed item: " + position + ", holder=" + holder);

			FeedItem item = mItems.get(position);
			
			String contextString = item.getContextString();
			// Shows or hides the context line's parent container, not just the text view, so that
			// the whole row collapses when there is no context string.
			if (StringUtils.isEmpty(contextString)) {
				((View)holder.mContextString.getParent()).setVisibility(View.GONE);
			} else {
				((View)holder.mContextString.getParent()).setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb = StringUtils.buildFeedNotificationTitle(convertView.getContext(), contextString, R.color.text_black, R.color.text_black);
				holder.mContextString.setText(ssb);
			}
			holder.mContextString.setTag(item.getContextUser());
			// Positions go into tags so that the shared listeners know which item the swipe
			// buttons act on.
			holder.mRemoveBtn.setTag(position);
			holder.mReportBtn.setTag(position);
			
			holder.mName.setText(item.getTitle());
			holder.mType.setText(item.getSubtitle());
			
			holder.mTime.setText(item.getDateString(mContext));

			if (StringUtils.isEmpty(item.getDesc())) {
				holder.mDesc.setVisibility(View.GONE);
			} else {
				holder.mDesc.setVisibility(View.VISIBLE);
				holder.mDesc.setText(item.getDesc());
			}
			
			// These helpers set visibility for their parts from the item's data, and the checks
			// below then override them, so the order of these calls matters.
			updateBubbles(item, holder);
			updateComments(item, holder);
			updateGames(item, holder);
			updateButtons(item, holder);
			
			// For item types 1, 2 and 9, a viewer who is not the owner and has not played sees
			// none of the comments, games or bubbles, even if the helpers above made them visible.
			if (!item.isOwner() && !item.isPlayed() && (1 == item.getType() || 2 == item.getType() || 9 == item.getType())) {
				//guest is viewing an un-played post. 
				holder.mCommentsTitle.setVisibility(View.GONE);
				holder.mCommentsText.setVisibility(View.GONE);
				holder.mCommentsMore.setVisibility(View.GONE);
				holder.mGamesTitle.setVisibility(View.GONE);
				holder.mGamesText.setVisibility(View.GONE);
				holder.mBubblesText.setVisibility(View.GONE);
			}
			
			//hide divider if no comments/games/bubbles
			if ((View.GONE == holder.mCommentsTitle.getVisibility()) && (View.GONE == holder.mGamesTitle.getVisibility()) && (View.GONE == holder.mBubblesText.getVisibility())) {
				holder.mFooterDiv.setVisibility(View.GONE);
			} else {
				holder.mFooterDiv.setVisibility(View.VISIBLE);
			}
			
			// The listed types show a fixed image and have no profile click. All other types show
			// the target user's image and pass the item to the click listener through the tag.
			switch (item.getType()) {
				case 0:
				case 3:
				case 4:
				case 5:
				case 8:
				case 10:
					//disable click on profile image
					holder.mProfileImage.setTag(null);
					holder.mProfileImage.setImageResource(R.drawable.getyou_smallpic);
					break;
				default:
					holder.mProfileImage.setTag(item);
					// The placeholder is set before loading so that a recycled row does not
					// briefly show the previous item's picture; the image loader is only called
					// when a URL comes back.
					holder.mProfileImage.setImageResource(R.drawable.placeholder_pic);
					String profileImageURL = Globals.getInstance().getUserImage(mContext, item.getTargetObdarexId(), null, 50);
					if (!StringUtils.isEmpty(profileImageURL)) {
						ImageLoader.with(mContext.getApplicationContext()).load(profileImageURL).placeholder(R.drawable.placeholder_pic).into(holder.mProfileImage);
					}
			}
			
			//disable report button for owners or system posts
			if (item.isOwner() || item.isSystem()) {
				// Owners and system posts get a dimmed, disabled report button. Both branches set
				// alpha and enabled state, because the row is reused.
				ViewHelper.setAlpha(holder.mReportBtn, .5f); 
				holder.mReportBtn.setEnabled(false);
			} else {
				ViewHelper.setAlpha(holder.mReportBtn, 1f); 
				holder.mReportBtn.setEnabled(true);
			}
			
			// showTip reads the item back from mImage, so this must happen before any tip is
			// shown.
			holder.mImage.setItem(item);
			
			//show tip if needs to be displayed
			if (item.hasTip()
			) {
				
				// A height of zero means the row has not been laid out yet, so the tip placement,
				// which depends on measured widths and heights, waits for a global layout pass. In
				// that pass the holder is read again from the view's tag.
				if (convertView.getHeight() == 0) {
					convertView.getViewTreeObserver().
					addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(convertView) {
						public void onGlobalLayout() {
							super.onGlobalLayout();
							View view = getInflatedView();
							ViewHolder holder = (ViewHolder)view.getTag();
							showTip(view, holder);
						}
					});
				} else {
					showTip(convertView, holder);
				}
			} else {
				// Both tips are hidden explicitly, because a recycled row may still show the tip
				// of the item it held before.
				holder.mBottomTip.setVisibility(View.GONE);
				holder.mSideTip.setVisibility(View.GONE);
			}
			
			//topPadding
			if (position == 0) {
				convertView.setPadding(0, mInitalTopPadding, 0, 0);	
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}
		}
		
		return convertView;
	}

	/**
	 * Starts from a clean state with the bottom tip visible and everything else hidden, then lets
	 * the tip position decide which arrow shows, where it sits and how much bottom padding lifts
	 * the tip. The item comes from mImage, so setItem must already have been called for this bind.
	 */
	private void showTip(View view, ViewHolder holder) {
		holder.mBottomTip.setVisibility(View.VISIBLE);
		holder.mBottomTipArrowDown.setVisibility(View.GONE);
		holder.mBottomTipArrowUp.setVisibility(View.GONE);
		holder.mSideTip.setVisibility(View.GONE);

		FeedItem item = holder.mImage.getItem();
		switch (item.getTipPos()) {
			case TIP_POS_BTN_1:
				holder.mBottomTipArrowDown.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.mBottomTipArrowDown.getLayoutParams();
				// With a 1000 px wide row, the arrow's left margin is 50 px at the first button
				// and 440 px at the second.
				lp.leftMargin = (int) (view.getWidth() * .05f);
				holder.mBottomTipArrowDown.setLayoutParams(lp);
				holder.mBottomTip.setPadding(0, 0, 0, ViewUtils.dipToPixels(mContext, 45));
				break;
			case TIP_POS_BTN_2:
				holder.mBottomTipArrowDown.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)holder.mBottomTipArrowDown.getLayoutParams();
				lp2.leftMargin = (int) (view.getWidth() * .44f);
				holder.mBottomTipArrowDown.setLayoutParams(lp2);
				holder.mBottomTip.setPadding(0, 0, 0, ViewUtils.dipToPixels(mContext, 45));
				break;
			case TIP_POS_ACTION_ABOVE:
				holder.mBottomTipArrowDown.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams)holder.mBottomTipArrowDown.getLayoutParams();
				// Centres the arrow: half the row width minus 15dp, which is about half the
				// arrow's width if the arrow is 30dp wide. A 1000 px row at a density of 2 gives
				// 500 - 30 = 470 px.
				lp3.leftMargin = (int) (view.getWidth() * .5f) - ViewUtils.dipToPixels(mContext, 15);
				holder.mBottomTipArrowDown.setLayoutParams(lp3);
				// The padding lifts the tip above the footer and half of the image, so the down
				// arrow points at the middle of the card.
				holder.mBottomTip.setPadding(0, 0, 0, holder.mFooter.getHeight()+holder.mImage.getHeight()/2);
				break;
			case TIP_POS_ACTION_BELOW:
				holder.mBottomTipArrowUp.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams)holder.mBottomTipArrowUp.getLayoutParams();
				lp4.leftMargin = (int) (view.getWidth() * .5f) - ViewUtils.dipToPixels(mContext, 15);
				holder.mBottomTipArrowUp.setLayoutParams(lp4);
				// Only the footer height is used as padding here, so the tip sits lower and its up
				// arrow points at the area above it.
				holder.mBottomTip.setPadding(0, 0, 0, holder.mFooter.getHeight());
				break;
			case TIP_POS_SIDE:
				holder.mSideTip.setVisibility(View.VISIBLE);
				holder.mSideTip.setTag(item);
				holder.mSideTipText.setText(item.getTip());
				holder.mBottomTip.setVisibility(View.GONE);
				// Records the row that gets the side tip so that callers can fetch it through
				// getViewWithRemoveHint. The card front then slides 10dp left after a 500 ms
				// delay, to hint at the swipe.
				mRemoveHintView = (View)holder.mFront.getParent();
				ViewPropertyAnimator.animate(holder.mFront)
				.setStartDelay(500)
				.setDuration(500)
				.translationX(-ViewUtils.dipToPixels(mContext, 10))
				.start();
				return; //no need to set bottom tip text or tag
			default:
				break;
		}
		
		// The bottom tip carries its item in the tag so that the got-it listener can clear that
		// item's tip.
		holder.mBottomTip.setTag(item);
		holder.mBottomTipText.setText(item.getTip());
		
	}
	
	/**
	 * The bubbles text is shown only when the total is positive and the bubbles array is
	 * non-empty. It is built in three parts: the bubble list with its count, then on a new line
	 * the first bubbler as a bold name and regular content, and finally the title inserted at the
	 * front.
	 */
	private void updateBubbles(FeedItem item, ViewHolder holder) {
		if (item.getBubblesTotal() > 0 && item.getBubbles() != null && item.getBubbles().length > 0) {
			holder.mBubblesText.setVisibility(View.VISIBLE);
			holder.mBubblesText.setTag(item);
			int color = mContext.getResources().getColor(R.color.dark_gray_2);
			SpannableStringBuilder sb = StringUtils.buildSpannableBubbleStringWithCount(mContext, item.getBubbles(), color, color, ",");
		
			//first element is the top bubbler, add it to the line below
			CommentItem[] bubblers = item.getBubblers();
			if (bubblers != null && bubblers.length > 0) {
				CommentItem c = bubblers[0];	
				
				sb.append("\n");
				// Spans are placed using offsets measured while appending. For example, if the
				// bubble text is 12 chars long, adding "\n" makes it 13, so a name "Ann: " is bold
				// from 13 to 18 and the content starts at 18.
				int startIndex = sb.length();
				String nameStr = c.getName() + ": ";
				sb.append(nameStr);
				CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.BOLD));
				boldFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
				sb.setSpan(boldFont, startIndex, startIndex + nameStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				startIndex += nameStr.length();
				sb.append(c.getContent());
				CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.REGULAR));
				regularFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
				sb.setSpan(regularFont, startIndex, c.getContent().length() + startIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
			}
			
			String title = mContext.getString(R.string.top_bubbles_title) + " ";
			// The title is inserted last; SpannableStringBuilder.insert shifts the spans already
			// set, so the name and content styling stay on their text.
			sb.insert(0, title);
			CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.BOLD));
			boldFont.setColor(mContext.getResources().getColor(R.color.light_blue_1));
			sb.setSpan(boldFont, 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			holder.mBubblesText.setText(sb);
		} else {
			holder.mBubblesText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the total in the title, with singular or plural for a total of 1 versus more, and
	 * shows only the first comment, as a bold name followed by its content. The "more" link is
	 * hidden in both branches.
	 */
	private void updateComments(FeedItem item, ViewHolder holder) {
		if (item.getCommentsTotal() > 0 && item.getComments() != null && item.getComments().length > 0) {
			holder.mCommentsMore.setTag(item);
			holder.mCommentsTitle.setTag(item);
			holder.mCommentsText.setTag(item);
			holder.mCommentsTitle.setVisibility(View.VISIBLE);
			holder.mCommentsText.setVisibility(View.VISIBLE);
			String s = item.getCommentsTotal() > 1 ? mContext.getString(R.string.comments) : mContext.getString(R.string.comment);
			holder.mCommentsTitle.setText(item.getCommentsTotal() + " " + s);

			SpannableStringBuilder comments = new SpannableStringBuilder();
			int startIndex = 0;
			// The first comment must have a non-null name and content; a content of length 0 gives
			// an empty regular span.
			CommentItem c = item.getComments()[0];	
			String nameStr = c.getName() + ": ";
			comments.append(nameStr);
			CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.BOLD));
			boldFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			// For a name "Ann", nameStr is "Ann: " of length 5, so bold covers 0 to 5 and the
			// content span starts at 5.
			comments.setSpan(boldFont, startIndex, startIndex + nameStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			startIndex += nameStr.length();
			comments.append(c.getContent());
			CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.REGULAR));
			regularFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			comments.setSpan(regularFont, startIndex, c.getContent().length() + startIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			holder.mCommentsMore.setVisibility(View.GONE);
			holder.mCommentsText.setText(comments);
		} else {
			holder.mCommentsTitle.setVisibility(View.GONE);
			holder.mCommentsText.setVisibility(View.GONE);
			holder.mCommentsMore.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works like updateComments, with the total and plural in the title and only the first game
	 * shown as a bold name and regular content; both views are hidden when there is no positive
	 * total or the array is empty.
	 */
	private void updateGames(FeedItem item, ViewHolder holder) {
		if (item.getGamesTotal() > 0 && item.getGames() != null && item.getGames().length > 0) {
			holder.mGamesTitle.setTag(item);
			holder.mGamesText.setTag(item);
			holder.mGamesTitle.setVisibility(View.VISIBLE);
			holder.mGamesText.setVisibility(View.VISIBLE);
			String s = item.getGamesTotal() > 1 ? mContext.getString(R.string.games) : mContext.getString(R.string.game);
			holder.mGamesTitle.setText(item.getGamesTotal() + " " + s);
			
			SpannableStringBuilder games = new SpannableStringBuilder();
			int startIndex = 0;
			GameItem c = item.getGames()[0];	
			String nameStr = c.getName() + ": ";
			games.append(nameStr);
			CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.BOLD));
			boldFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			games.setSpan(boldFont, startIndex, startIndex + nameStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			startIndex += nameStr.length();
			games.append(c.getContent());
			CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(mContext, Font.REGULAR));
			regularFont.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
			games.setSpan(regularFont, startIndex, c.getContent().length() + startIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			holder.mGamesText.setText(games);
		} else {
			holder.mGamesTitle.setVisibility(View.GONE);
			holder.mGamesText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets up the comment and bubble buttons. Owners get the second button INVISIBLE rather than
	 * GONE, so the first button keeps its place in the footer.
	 */
	private void updateDefaultButtons(FeedItem item, ViewHolder holder) {
		holder.mFooter.setVisibility(View.VISIBLE);
		holder.mFooterDiv.setVisibility(View.VISIBLE);

		//comment
		holder.mBtn1.setVisibility(View.VISIBLE);
		holder.mBtn1.setText(R.string.comment);
		holder.mBtn1.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.feed_comment_btn, 0, 0, 0);
		
		holder.mBtn1.setTag(item);
		// Listeners are replaced on each bind; they still read the item from the tag, so that they
		// match the current row.
		holder.mBtn1.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onComment((FeedItem)v.getTag());
			}
		});

		if (item.isOwner()) {
			holder.mBtn2.setVisibility(View.INVISIBLE);
		} else {
			holder.mBtn2.setVisibility(View.VISIBLE);
			holder.mBtn2.setText(R.string.bubbles_btn);
			holder.mBtn2.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.feed_bubble_btn, 0, 0, 0);

			holder.mBtn2.setTag(item);
			holder.mBtn2.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					onBubble((FeedItem)v.getTag());
				}
			});
		}
	}
	
	/**
	 * Chooses the footer layout by item type. Types without a case leave the footer and buttons as
	 * the recycled row last had them.
	 */
	private void updateButtons(FeedItem item, ViewHolder holder) {
		switch (item.getType()) {
			case 0:
			case 6:
				updateDefaultButtons(item, holder);
				break;
				
			case 1:
			case 2:
			case 9:
				// For types 1, 2 and 9, the footer is shown only to the owner or to someone who
				// has played; otherwise the buttons, the footer and the divider collapse.
				if (item.isPlayed() || item.isOwner()) {
					updateDefaultButtons(item, holder);
				} else {
					//hide all buttons
					holder.mBtn1.setVisibility(View.GONE);
					holder.mBtn2.setVisibility(View.GONE);
					holder.mFooter.setVisibility(View.GONE);
					holder.mFooterDiv.setVisibility(View.GONE);
				}
				break;
				
			case 3:
			case 4:
			case 10:
				//add share button
				holder.mFooter.setVisibility(View.VISIBLE);
				holder.mFooterDiv.setVisibility(View.VISIBLE);
				
				//share
				holder.mBtn1.setVisibility(View.VISIBLE);
				holder.mBtn1.setText(R.string.share);
				holder.mBtn1.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.btn_share, 0, 0, 0);
				
				// The share button is tagged with the image view and not with the item, because
				// sharing is done by FeedItemImage.share.
				holder.mBtn1.setTag(holder.mImage);
				holder.mBtn1.setOnClickListener(new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						FeedItemImage itemView = (FeedItemImage)v.getTag();
						itemView.share(mContext);
					}
				});
				
				holder.mBtn2.setVisibility(View.INVISIBLE);
				
				break;
			case 5:
			case 8:
				//no footer
				holder.mBtn1.setVisibility(View.GONE);
				holder.mBtn2.setVisibility(View.GONE);
				holder.mFooter.setVisibility(View.GONE);
				holder.mFooterDiv.setVisibility(View.GONE);
				break;
			default:
				break;
				
		}
		
		//hide divider if no comments and bubbles
		if (item.getCommentsTotal() > 0 || item.getBubblesTotal() > 0) {
			holder.mFooterDiv.setVisibility(View.VISIBLE);
		} else {
			holder.mFooterDiv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tab index 1 is passed, the same one the comments title, text and "more" link use.
	 */
	private void onComment(FeedItem item) {
		mListener.startBubbleCommentsActivity(1, item);
	}

	private void onBubble(FeedItem item) {
		mListener.startBubbleGame(item);
	}
	
	/**
	 * Cached child views of one card, kept in the row's tag so that a recycled row skips the
	 * findViewById lookups. It holds views only; the bound item lives in the view tags and in
	 * mImage.
	 */
	private class ViewHolder {
		TextView mContextString;
		View mFront;
		ImageView mProfileImage;
		TextView mName;
		TextView mType;
		TextView mTime;
		TextView mDesc;
		TextView mBubblesText;
		TextView mCommentsTitle;
		TextView mCommentsText;
		TextView mCommentsMore;
		TextView mGamesTitle;
		TextView mGamesText;
		View mFooter;
		View mFooterDiv;
		TextView mBtn1;
		TextView mBtn2;
		FeedItemImage mImage;
		View mBottomTip; //contains arrow up or down and got it text view
		TextView mBottomTipText;
		View mBottomTipArrowDown;
		View mBottomTipArrowUp;
		View mSideTip; //contains side arrow and got it text view
		TextView mSideTipText;
		View mRemoveBtn;
		View mReportBtn;
	}
	
}

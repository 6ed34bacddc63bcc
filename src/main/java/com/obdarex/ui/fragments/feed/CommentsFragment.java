/*
 * Shows the comments on one feed item, newest first, with an input row for posting a new one. A
 * delayed call after view creation loads the comments with GetItemComments, sorts them by date and
 * gives them to CommentListAdapter. The send button is enabled only while the input holds text.
 * Sending locks the input, posts the text with SetItemComment, and on success clears the box,
 * reloads the list and refreshes the feed item. Network callbacks do nothing once the fragment has
 * no activity, and errors offer a retry of the same call.
 */
package com.obdarex.ui.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.CommentItem;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.methods.obdarex.GetItemComments;
import com.obdarex.api.methods.obdarex.SetItemComment;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ResultIntentBuilder;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentsFragment extends ItemFeedbackListFragment implements ResultIntentBuilder {
	
	private static final String ARG_FEED_ITEM = "item";
	
	private FeedItem mItem;
	
	private View mProgress;
	
	private ListView mList;
	
	private CommentListAdapter mAdapter;
	
	private TextView mSend;
	
	private EditText mEdit;
	
	private View mSendProgress;
	
	/**
	 * The fragment must be created here, because onCreateView reads the item back from these
	 * arguments.
	 */
	public static CommentsFragment newInstance(FeedItem item) {
		
		CommentsFragment fragment = new CommentsFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_FEED_ITEM, item);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frag_comments, container, false);	
		FontUtils.setFontForChilds((ViewGroup)view, FontUtils.Font.REGULAR);
		
		mItem = getArguments().getParcelable(ARG_FEED_ITEM);		
		
		mProgress = view.findViewById(R.id.progress);
		mList = (ListView)view.findViewById(R.id.list);		
		mEdit = (EditText)view.findViewById(R.id.edit);
		mEdit.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		mEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Rechecks after every edit, so the send button follows whether the box is empty.
				validateSendState();
			}
		});
		mSend = (TextView)view.findViewById(R.id.send);
		mSend.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		mSend.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				sendComment();
			}	
		});
		mSendProgress = view.findViewById(R.id.send_progress);  
        
        // Sets the first state, so the button starts disabled while the box is empty.
        validateSendState();
		
		// Load the comments after a short delay
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Skips the load if the fragment lost its activity during the 400 ms delay.
				if (getActivitySafe() != null) {
					loadContent();
				}
			}
		}, 400);
		
		return view;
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
	 * Fetches every comment for the item; it runs again after each successful send.
	 */
	private void loadContent() {
		
		GetItemComments get = new GetItemComments(getActivitySafe(), mItem.getItemId());
		get.setListener(new APIMethod.APIMethodListener() {
			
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
								loadContent();
							}
						});
					} else {
					
						// The progress view is hidden only on success, so it stays up through
						// errors and retries.
						mProgress.setVisibility(View.GONE);
						
						GetItemComments get = (GetItemComments)method;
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
	
	private void onLoadContentDone(ArrayList<CommentItem> items) {
		
		// A null or empty result leaves the current adapter, if any, in place.
		if (null != items && !items.isEmpty()) {
			
			// Newest comments first
			Collections.sort(items, new Comparator<CommentItem>() {
				
				@Override
				public int compare(CommentItem lhs, CommentItem rhs) {
					
					// Dates compare as numbers: a later date sorts first (-1), and equal dates
					// return 0, so ties keep the server's order because Collections.sort is
					// stable.
					int result = 0;
					
					if (lhs.getDate() > rhs.getDate()) {
						result = -1;
					} else if (lhs.getDate() < rhs.getDate()) {
						result = 1;
					}
					
					return result;
				}
			});
			
			mAdapter = new CommentListAdapter(getActivitySafe(), items);
			mList.setAdapter(mAdapter);
			// Scrolls to the top, where the newest comment now is.
			mList.setSelection(0);
		}
	}	
	
	private void validateSendState() {
		
		// Any character counts, so text made only of spaces still enables sending.
		mSend.setEnabled(mEdit.getText().length() > 0);
	}
	
	private void sendComment() {
		
		// Locks the input and swaps the button for a spinner so the same text cannot be sent twice
		// while the request runs.
		mSend.setEnabled(false);
		mEdit.setEnabled(false);
		mSendProgress.setVisibility(View.VISIBLE);
		mSend.setVisibility(View.INVISIBLE);
		
		// The text is read when the call is built, so a retry sends whatever the box holds at that
		// moment.
		SetItemComment set = new SetItemComment(getActivitySafe(), mItem.getItemId(), mEdit.getText().toString());
		set.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivitySafe() != null) {
					
					// The controls are restored before the error check, so they are usable again
					// after both failure and success.
					mSendProgress.setVisibility(View.INVISIBLE);
					mSend.setVisibility(View.VISIBLE);
					mSend.setEnabled(true);
					mEdit.setEnabled(true);
					
					if (method.hasError()) {
						
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								sendComment();
							}
						});						
					} else {
						
						// Clearing the box fires the text watcher, which disables send again.
						mEdit.setText("");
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
	
	private class CommentListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		private Context mContext;
		
		private ArrayList<CommentItem> mItems;
		
		public CommentListAdapter(Context context, ArrayList<CommentItem> items) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mItems = items;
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
			// Rows are recycled; a new row is inflated only when none is offered.
			if (view == null) {
				
				view = mInflater.inflate(R.layout.list_item_comment, null);
				
				holder = new ViewHolder();
				
				holder.mText = (TextView)view.findViewById(R.id.text);
				holder.mText.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
				holder.mDate = (TextView)view.findViewById(R.id.date);
				holder.mDate.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
				holder.mImage = (ImageView)view.findViewById(R.id.image);				
				
				view.setTag(holder);				
			} else {
				holder = (ViewHolder)view.getTag();				
			}
			
			CommentItem item = mItems.get(position);		
			
			
			String profileImageURL = Globals.getInstance().getUserImage(mContext, item.getObdarexId(), null, 50);			
			
			// Without an image URL the placeholder is set directly, so a recycled row never keeps
			// another user's photo.
			if (!StringUtils.isEmpty(profileImageURL)) {
				
				ImageLoader.with(mContext).load(profileImageURL).placeholder(R.drawable.placeholder_pic).into(holder.mImage);
			} else {
				holder.mImage.setImageResource(R.drawable.placeholder_pic);
			}
			
			holder.mDate.setText(StringUtils.getMessageDateString(getActivitySafe(), item.getDate()));
            
            // splitIndex marks where the name and ": " end. For name "Ana" and content "hi", bold
            // covers 0 to 5 and regular covers 5 to 7.
            String text = item.getName() + ": ";
            int splitIndex = text.length();
            text += item.getContent();
            
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
            boldFont.setColor(-16573878);
            ssb.setSpan(boldFont, 0, splitIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
            regularFont.setColor(-10921639);
            ssb.setSpan(regularFont, splitIndex, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);    
            
            holder.mText.setText(ssb);
			
			return view;
		}
		
		private class ViewHolder {
		   ImageView mImage;
		   TextView mText;
		   TextView mDate;
		}
	}
}

/*
 * Shows the games recorded on one feed item as a list, newest first, in the games tab of the
 * feedback screen. The item arrives as a parcelable argument. After the view is built, a delayed
 * task requests the first page with date 0. Later pages are requested through loadOlderContent
 * when the base class sees the list scrolled to its end. Each reply is sorted, then either becomes
 * a new GameListAdapter or is appended to the existing one, and a successful reply ends with
 * onLoadingDone so the base class may trigger the next page.
 */
package com.obdarex.ui.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.GameItem;
import com.obdarex.api.methods.obdarex.GetItemGames;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ResultIntentBuilder;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class GamesFragment extends ItemFeedbackListFragment implements ResultIntentBuilder
{
	/**
	 * Leaves the result intent unchanged; this tab reports nothing back.
	 */
	@Override public void buildResultIntent(Intent intent)
	{
	}
	
	private static final String	ARG_FEED_ITEM		= "item";
	
	private View				mProgress;
	private ListView			mList;

	private GameListAdapter		mAdapter;
	
	private FeedItem			mItem;
	
	public static GamesFragment newInstance(FeedItem item) 
    {
    	GamesFragment fragment = new GamesFragment();
        
        Bundle args = new Bundle();
        args.putParcelable(ARG_FEED_ITEM, item);
        fragment.setArguments(args);
        
        return fragment;
    }
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.frag_games, container, false);
        
        FontUtils.setFontForChilds((ViewGroup) view, FontUtils.Font.REGULAR);
        mItem = getArguments().getParcelable(ARG_FEED_ITEM);
        
        mList = (ListView) view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progress);
        
       	// The first request waits 400 ms and runs only if the fragment still has an activity by
       	// then, so a screen left within that time sends no request.
       	view.postDelayed(new Runnable()
		{
			@Override public void run() 
			{
				if (getActivitySafe() != null)
				{
					loadContent(0);
				}
			}
		}, 400);
       	
        return view;
    }

	@Override protected void loadOlderContent() 
	{
		if (mAdapter != null)
		{
			// Pages go backwards in time: the next request uses one less than the oldest positive
			// date the adapter holds, so an oldest date of 1000 gives loadContent(999). If no item
			// has a positive date, or no adapter exists yet, nothing is requested and the loading
			// flag is cleared at once so a later scroll can try again.
			long date = mAdapter.getOldestDate();
			if (date > 0)
			{
				loadContent(date - 1);
			}
			else
			{
				onLoadingDone();
			}
		}
		else
		{
			onLoadingDone();
		}
	}
	
	private void loadContent(final long date)
	{
		Logger.l("loadContent: " + date);
		
		GetItemGames get = new GetItemGames(getActivitySafe(), mItem.getItemId(), date);
		get.setListener(new APIMethod.APIMethodListener()
		{
			@Override public void onPreCall() { }
			@Override public void onCancelled() { }
			
			@Override public void onPostCall(APIMethod am)
			{
				if (getActivitySafe() != null)
				{
					// On failure the standard error message offers a retry that repeats the
					// request with the same date.
					if (am.hasError())
					{
						showDefaultErrorMessage(new Runnable()
						{
							@Override public void run() 
							{
								loadContent(date); 
							}
						});
					}
					else
					{
						mProgress.setVisibility(View.GONE);
						
						GetItemGames get = (GetItemGames) am;
						onLoadContentDone(get.getResult());
						
		        		onLoadingDone();								
					}
				}
			}
		});
		get.call();
	}
	
	private void onLoadContentDone(ArrayList<GameItem> items)
	{
		// A null or empty reply changes nothing, so an empty first page leaves the list without an
		// adapter.
		if (items != null && !items.isEmpty())
		{
			Collections.sort(items, new Comparator<GameItem>()
			{
				@Override public int compare(GameItem o1, GameItem o2) 
				{
					// Orders by date, descending: dates 5 and 9 put 9 before 5. Each batch is
					// sorted on its own, so rows already shown are not reordered when a page is
					// appended.
					return (o1.getDate() > o2.getDate()) ? -1 : ((o1.getDate() < o2.getDate()) ? 1 : 0);
				}
			});
			
			if (mAdapter == null)
			{
				mAdapter = new GameListAdapter(getActivitySafe(), items);
				mList.setAdapter(mAdapter);
				mList.setSelection(0);
			}
			else
			{
				mAdapter.add(items);
			}
		}
	}
	
	/**
	 * Adapter over the game list; it keeps the list it is given rather than a copy, and appends
	 * later pages to that same list.
	 */
	private class GameListAdapter extends BaseAdapter
	{
		private class ViewHolder 
		{
			TextView	mText;
			TextView	mDate;
			ImageView 	mImage;
		}

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<GameItem>	mItems;
		
		public GameListAdapter(Context context, ArrayList<GameItem> items)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}
		
		public void add(ArrayList<GameItem> items)
		{
			mItems.addAll(items);
			this.notifyDataSetChanged();
		}
		
		/**
		 * Returns the smallest positive date and skips zeros. For example, dates 0, 30, 10, 20
		 * take 30 at the first non-zero item, then 10, so the result is 10. An empty list, or one
		 * holding only zero dates, gives 0.
		 */
		public long getOldestDate()
		{
			long retVal = 0;
			
			ListIterator<GameItem> iter = mItems.listIterator();
			while (iter.hasNext())
			{
				GameItem gi = iter.next();
				long d = gi.getDate();
				if (0 == retVal && d != 0)
				{
					retVal = d;
				}
				else
				{
					if (d > 0 && d < retVal)
					{
						retVal = d;
					}
				}
			}
			
			return retVal;
		}
		
		@Override public int getCount() 
		{
			return mItems.size();
		}

		@Override public Object getItem(int position) 
		{
			return mItems.get(position);
		}

		@Override public long getItemId(int position) 
		{
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated, and its views cached in a ViewHolder tag,
			// only when no old row is passed in.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.list_item_game, null);
				
				holder = new ViewHolder();
				holder.mText = (TextView) convertView.findViewById(R.id.text);
				holder.mText.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
				holder.mDate = (TextView) convertView.findViewById(R.id.date);
				holder.mDate.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
				holder.mImage = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
				
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}				

			GameItem item = mItems.get(position);
			
			// The avatar URL is built from the player's id at size 50. When it is empty the
			// placeholder is set directly, so a recycled row does not keep the previous player's
			// picture.
			String profileImageURL = Globals.getInstance().getUserImage(mContext, item.getObdarexId(), null, 50);
			if (!StringUtils.isEmpty(profileImageURL))
			{
				ImageLoader.with(mContext)
					.load(profileImageURL)
					.placeholder(R.drawable.placeholder_pic)
					.into(holder.mImage);
			}
			else
			{
				holder.mImage.setImageResource(R.drawable.placeholder_pic);
			}
			holder.mDate.setText(StringUtils.getMessageDateString(getActivitySafe(), item.getDate()));
			
			String text = item.getName() + ": ";
			
			// splitIndex marks where the name part ends: name "Ann" and content "won" give "Ann:
			// won" with splitIndex 5, so characters 0 to 5 get the bold span and 5 to 8 the
			// regular one.
			int splitIndex = text.length();
			text += item.getContent();
			
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD)); 
			boldFont.setColor(0xFF031A4A);
			ssb.setSpan(boldFont, 0, splitIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR)); 
			regularFont.setColor(0xFF595959);
			ssb.setSpan(regularFont, splitIndex, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			holder.mText.setText(ssb);
			
			return convertView;
		}
	}
}

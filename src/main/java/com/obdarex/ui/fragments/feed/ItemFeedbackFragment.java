/*
 * Hosts the feedback screen of one feed item: a row of three tabs with counts, and a container
 * showing the list for the selected tab. Selecting a tab builds a new list fragment for the feed
 * item and hands it this fragment as owner. It then creates the child's view by calling its view
 * methods directly and puts that view into the container in place of the previous one. The feed
 * item is kept in the arguments, and refreshWorkItem replaces it there after refetching, so later
 * tab switches and the counts use the new data.
 */
package com.obdarex.ui.fragments.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.methods.user.GetFeedItem;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

public class ItemFeedbackFragment extends BaseFragment 
{
	/**
	 * Tab ids; they double as indexes into mTabs and as values of the start-tab argument.
	 */
	public static final int		TAB_BUBBLES	= 0;
	public static final int		TAB_COMMENTS= 1;
	public static final int		TAB_GAMES	= 2;
	
	public static final String	EXTRA_START_TAB 	 = "start_tab";
	public static final String	EXTRA_FEED_ITEM		 = "feed_item";
	
	public static final String	RESULT_COMMENTS_COUNT 	 	= "result_comments";
	public static final String	RESULT_COMMENTS_OBJECTS	 	= "result_comments_objects";
	public static final String	RESULT_BUBBLES_COUNT 	 	= "result_bubbles";
	public static final String	RESULT_BUBBLES_OBJECTS	 	= "result_bubbles_objects";

	private class Tab
	{
		int 		mId;
		TextView	mLabel;
		TextView 	mCount;
	}
	
	private Tab[]			mTabs;
	
	/**
	 * List fragment of the selected tab; it is replaced on each selection and receives forwarded
	 * activity results.
	 */
	private ItemFeedbackListFragment mFragment;
	
	private ViewGroup mContainer;
	
    public static ItemFeedbackFragment newInstance(int tabType, FeedItem item) 
    {
    	ItemFeedbackFragment fragment = new ItemFeedbackFragment();
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_START_TAB, tabType);
        args.putParcelable(EXTRA_FEED_ITEM, item);
        fragment.setArguments(args);
        
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.frag_item_feedback, container, false);
        
        FeedItem feedItem = getArguments().getParcelable(EXTRA_FEED_ITEM);
        
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        
        mTabs = new Tab[3];
        mTabs[0] = initTab(view, R.id.tab_bubbles, 0, feedItem.getBubblesTotal());
        mTabs[1] = initTab(view, R.id.tab_comments, 1, feedItem.getCommentsTotal());
        mTabs[2] = initTab(view, R.id.tab_games, 2, feedItem.getGamesTotal());

        // The start tab indexes mTabs directly, so it must be 0, 1 or 2; it defaults to comments
        // when the argument is absent.
        int startTab = getArguments().getInt(EXTRA_START_TAB, TAB_COMMENTS);
        selectTab(mTabs[startTab]);
        
        // items of type 9 have no games tab
    	if (9 == feedItem.getType())
    	{
    		// Only the tab view is hidden; mTabs still holds three tabs, and refreshWorkItem still
    		// updates the games count.
    		view.findViewById(R.id.tab_games).setVisibility(View.GONE);
    	}
        
        return view;
    }
    
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results are passed on to the current list fragment, which exists once onCreateView has
		// selected a tab.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override protected void updateHeader() 
	{
    	getHeader().clear();
    	
        getHeader().showBackButton(true, new SafeOnClickListener()
        {
			@Override public void handleOnClick(View view) 
			{
				getActivity().onBackPressed();
			}
        });	
        
        getHeader().setTitle(R.string.item_feedback, false);
	}

    /**
     * Refetches the feed item by id. On success the feed list is given the new item, the arguments
     * are updated so tabs built later use it, and the three counts are rewritten. Errors and a
     * null item leave everything as it was.
     */
    public void refreshWorkItem()
    {
    	FeedItem feedItem = getArguments().getParcelable(EXTRA_FEED_ITEM);
    	
    	GetFeedItem getFeedItem = new GetFeedItem(getActivitySafe(), feedItem.getItemId());
    	getFeedItem.setListener(new APIMethod.APIMethodListener()
		{
			@Override public void onPreCall() { }
			@Override public void onCancelled() { }
			
			@Override public void onPostCall(APIMethod am)
			{
				if (getActivitySafe() != null && !am.hasError())
				{
					GetFeedItem getFeedItem = (GetFeedItem) am;
					
		        	FeedItem updatedItem = getFeedItem.getItem();
					if (updatedItem != null)
					{
						// Assumes the host activity is a MainActivity; the feed fragment may be
						// absent, and then only this screen is updated.
						FeedFragment ff = ((MainActivity) getActivitySafe()).getFeedFragment();
	        			if (ff != null)
	        		   	{
			        		ff.refreshWorkItem(updatedItem);	
	        		   	}
						
						getArguments().putParcelable(EXTRA_FEED_ITEM, updatedItem);
						
						mTabs[0].mCount.setText("" + updatedItem.getBubblesTotal());
						mTabs[1].mCount.setText("" +  updatedItem.getCommentsTotal());
						mTabs[2].mCount.setText("" +  updatedItem.getGamesTotal());
					}
				}
			}
		});
    	getFeedItem.call();
    }
    
    private Tab initTab(View view, int vid, int id, int count)
    {
    	Tab retVal = new Tab();
    	retVal.mId = id;
    	
    	View tabView = view.findViewById(vid);
    	// The Tab is stored as the view's tag so the shared click handler can read back which tab
    	// was pressed.
    	tabView.setTag(retVal);
    	tabView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				Tab tab = (Tab) v.getTag();
				selectTab(tab);
			}
		});
    	
    	retVal.mLabel = (TextView) tabView.findViewById(R.id.label);
    	retVal.mLabel.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.COND_BOLD));
    	retVal.mCount = (TextView) tabView.findViewById(R.id.count);
    	retVal.mCount.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.COND_BOLD));
    	retVal.mCount.setText(String.valueOf(count));
    	
    	return retVal;
    }
    
    private void selectTab(Tab tab)
    {
    	// Every tab is first set to the disabled colours and then the chosen one is highlighted,
    	// so exactly one tab looks selected.
    	for (int i = 0; i < mTabs.length; i ++)
    	{
    		mTabs[i].mLabel.setTextColor(getResources().getColor(R.color.tab_text_disable));
    		mTabs[i].mCount.setTextColor(getResources().getColor(R.color.tab_text_disable));
    	}
    	
    	tab.mLabel.setTextColor(getResources().getColor(R.color.white));
    	tab.mCount.setTextColor(getResources().getColor(R.color.light_blue_1));
    	
    	FeedItem feedItem = getArguments().getParcelable(EXTRA_FEED_ITEM);
    	
    	// Each selection, even of the tab already shown, creates a fresh list fragment, so the
    	// list starts from scratch.
    	switch (tab.mId)
    	{
    		case TAB_BUBBLES : 	mFragment = BubblesFragment.newInstance(feedItem); 
    			break;
    			
    		case TAB_COMMENTS : mFragment = CommentsFragment.newInstance(feedItem);	
    			break;
    			
    		case TAB_GAMES : 	mFragment = GamesFragment.newInstance(feedItem);	
    			break;
    	}
    	
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	mFragment.setActivity(getActivity());
    	mFragment.setOwner(this);
    	// The child's view is created with no container and no saved state. onViewCreated then
    	// attaches its click and scroll listeners before the view replaces the container's
    	// content.
    	View v = mFragment.onCreateView(inflater, null, null);
    	
    	mFragment.onViewCreated(v, null);
    	
    	mContainer.removeAllViews();
    	mContainer.addView(v);
    }
}

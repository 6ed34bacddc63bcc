/*
 * Reuses the feed screen to show a single feed item passed as an argument, with a back button, and
 * with no add-post button or drag-to-refresh.
 */
package com.obdarex.ui.fragments.feed;

import android.os.Bundle;
import android.view.View;

import com.obdarex.api.data.FeedItem;
import com.obdarex.ui.MainActivity;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

public class ItemFragment extends FeedFragment
{
	private static final String ARG_ITEM = "item";
	
    public static ItemFragment newInstance(FeedItem item) 
    {
    	ItemFragment fragment = new ItemFragment();
        
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        fragment.setArguments(args);
        
        return fragment;
    }

	@Override protected void updateHeader() 
	{
    	getHeader().clear();
    	
        getHeader().showNotificationCount(true);
        getHeader().setTitle(R.string.dropdown_obdarex, false);
        getHeader().showBackButton(true, new SafeOnClickListener()
        {
			@Override public void handleOnClick(View view) 
			{
				((MainActivity) getActivity()).onBackPressed();
			}
        });	
		
        // The action button is hidden and its click handler does nothing.
        getHeader().showActionButton(false, R.drawable.action_flip, new SafeOnClickListener() 
		{
			@Override public void handleOnClick(View v) 
			{
			}
		});
	}

	@Override protected void loadContent(boolean older, String orderId)
   	{
		// a single item is shown, so only the initial load fills the list
		if (!older && orderId == null)
		{
			FeedItem item = getArguments().getParcelable(ARG_ITEM);
			ArrayList<FeedItem> items = new ArrayList<FeedItem>();
			items.add(item);
			onContentLoaded(items, 0);
		}

       	// The add-post button and drag-to-refresh are turned off on every load call, not only the
       	// first.
       	hideAddPostBtn();
       	disableDragToRefresh();
   	}
}

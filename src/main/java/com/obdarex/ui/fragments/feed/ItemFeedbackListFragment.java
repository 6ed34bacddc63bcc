/*
 * Gives each list on the feedback screen two behaviours: tapping a row opens that person's
 * profile, and scrolling to the bottom asks the subclass for older content. The mLoading flag is
 * set before loadOlderContent is called and is cleared only by onLoadingDone. A subclass must
 * therefore call onLoadingDone when its load ends, or no further page is requested. The owning
 * ItemFeedbackFragment is set through setOwner before the view is built.
 */
package com.obdarex.ui.fragments.feed;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexObject;
import com.obdarex.api.data.BubblerItem;
import com.obdarex.api.data.CommentItem;
import com.obdarex.api.data.GameItem;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.lorlalia.R;

public abstract class ItemFeedbackListFragment extends BaseFragment 
{
	private boolean 			mLoading;
	
	private ItemFeedbackFragment mOwner;
	
	protected abstract void loadOlderContent();
	
    @Override public void onViewCreated(View view, Bundle savedInstanceState) 
	{
	    // list
	    ListView list = (ListView) view.findViewById(R.id.list);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				String obdarexId = null;
				
				// Game, bubbler and comment rows carry a person id; any other row type leaves it
				// null and the tap is ignored.
				ObdarexObject item = (ObdarexObject) parent.getItemAtPosition(position);
				if (item instanceof GameItem)
				{
					obdarexId = ((GameItem) item).getObdarexId();
				}
				else
				if (item instanceof BubblerItem)
				{
					obdarexId = ((BubblerItem) item).getObdarexId();
				}
				else
				if (item instanceof CommentItem)
				{
					obdarexId = ((CommentItem) item).getObdarexId();
				}
				
				if (obdarexId != null)
				{
					loadProfile(obdarexId);
				}
			}
		});
	    
	    list.setOnScrollListener(new AbsListView.OnScrollListener() 
        {     
            int prevLastVisibleItem = -1;
            int prevFirstItem = 0;
            @SuppressWarnings("unused")
			int prevDirection = 0;
            
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            	if (!mLoading)
            	{
            		if (prevFirstItem != firstVisibleItem)
	            	{
	            		int newDirection = firstVisibleItem - prevFirstItem;
	            		prevDirection = newDirection;
	            	}
	            	prevFirstItem = firstVisibleItem;
	            	
	            	int lastVisibleItem = firstVisibleItem + visibleItemCount;
	                // The end is reached when the last visible position equals the item count:
	                // first 15 plus 5 visible with 20 items gives 20 == 20. A load starts only if
	                // that position changed since the previous callback, so repeated callbacks at
	                // the same end start one load.
	                if((firstVisibleItem + visibleItemCount) == totalItemCount)
	                {
	                	Logger.l("reach end of feed");
	                	if (prevLastVisibleItem != lastVisibleItem && 
	                			!mLoading)
	                	{
	                		mLoading = true;
	                		loadOlderContent();
	                	}
	                }
	                prevLastVisibleItem = lastVisibleItem;
            	}
			}            
        });
	}

    protected void onLoadingDone()
    {
    	mLoading = false;
    }
    
    /**
     * Called by ItemFeedbackFragment when it builds this list; refreshFeedWorkItem needs it set.
     */
    public void setOwner(ItemFeedbackFragment fragment)
    {
    	mOwner = fragment;
    }
    
    public void refreshFeedWorkItem()
    {
    	mOwner.refreshWorkItem();
    }
    
    private void loadProfile(final String obdarexId)
    {
    	// Tapping your own row does nothing. For anyone else a progress indicator shows until the
    	// profile reply arrives; an error offers a retry with the same id, and success opens the
    	// contact details.
    	if (!Pref.isMyObdarexId(obdarexId))
    	{
    		((MainActivity) getActivitySafe()).showProgress(true);
    		
			GetProfile getProfile = new GetProfile(getActivitySafe(), obdarexId);
			getProfile.setListener(new APIMethod.APIMethodListener()
			{
				@Override public void onPreCall() { }
				@Override public void onCancelled() { }
				
				@Override public void onPostCall(APIMethod am)
				{
					if (getActivitySafe() != null)
					{
						((MainActivity) getActivitySafe()).showProgress(false);
						
						GetProfile gp = (GetProfile) am;
						
						if (gp.hasError())
						{
							showDefaultErrorMessage(new Runnable()
							{
								@Override public void run() 
								{
									loadProfile(obdarexId);
								}
							});
						}
						else
						{
							switchToFragment(ContactDetailsFragment.newInstance(gp.getResponse()));
						}
					}
				}
			});
			getProfile.call();
		}
    }
}

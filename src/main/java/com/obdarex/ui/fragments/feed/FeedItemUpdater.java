/*
 * Callback contract for passing an updated FeedItem to its receiver.
 */
package com.obdarex.ui.fragments.feed;

import com.obdarex.api.data.FeedItem;

public interface FeedItemUpdater {

	void updateFeedItem(FeedItem item);
	
}

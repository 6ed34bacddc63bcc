/*
 * Opens BubbleGameActivity for a feed item through the fragment, with a fade transition. Two
 * private helpers also live here: one decides whether a friendship status counts as a friend, and
 * one loads a user with GetUser while showing the activity's progress indicator. The helpers share
 * the activity and fragment passed to the constructor.
 */
package com.obdarex.utils;

import android.content.Intent;

import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.methods.user.GetUser;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;

public class BubbleGameLauncher {
  private BaseFragment mFragment;
  private MainActivity mActivity;

  /**
   * 
   * START CONSTRUCTOR METHODS
   * 
   */
  public BubbleGameLauncher(MainActivity activity, BaseFragment baseFragment) {
    mActivity = activity;
    mFragment = baseFragment;
  }

  /**
   * 
   * START PUBLIC METHODS
   * 
   */
  public void startForFeedItem(FeedItem feedItem) {
    Intent intent = new Intent(mActivity, BubbleGameActivity.class);

    // The extras carry the target id, the whole feed item (so FeedItem must be storable in an
    // Intent), and send_bubbles=false.
    intent.putExtra("obdarex_id", feedItem.getTargetObdarexId());
    intent.putExtra("feed_item", feedItem);
    intent.putExtra("send_bubbles", false);
    // Started from the fragment, so the result for request code 0 goes to the fragment's
    // onActivityResult.
    mFragment.startActivityForResult(intent, 0);
    // Must come right after the start call to replace the default transition with a fade.
    mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * 
   * START PRIVATE METHODS
   * 
   */
  private boolean isAFriend(String obdarexId, int friendshipStatus) {
    // Statuses 1, 6, 7 and 8 count as friends. The signed-in user's own id counts as one too. A
    // null obdarexId throws.
    boolean isAFriend = false;

    // statuses that count as a friend
    switch (friendshipStatus) {
    case 1:
    case 6:
    case 7:
    case 8:
      isAFriend = true;
      break;
    default:
      break;
    }

    return isAFriend || obdarexId.equals(Pref.getPrefString("obdarex_user_id"));
  }

  /**
   * Shows the activity's progress indicator and starts the GetUser call. When the call finishes,
   * the indicator is hidden. onLoadDoneRunnable runs only if the call had no error and returned a
   * non-null user; otherwise nothing further happens.
   */
  private void loadUserDetails(String obdarexPIN, Runnable onLoadDoneRunnable) {
    mActivity.showProgress(true);

    final GetUser getUser = new GetUser(mActivity, obdarexPIN);

    getUser.setListener(new APIMethod.APIMethodListener() {
      @Override
      public void onPreCall() {
      }

      @Override
      public void onPostCall(APIMethod method) {
        // Hidden before the result is checked, so errors and empty results also clear the
        // indicator.
        mActivity.showProgress(false);

        if (!method.hasError()) {
          GetUser gu = (GetUser) method;

          // show the user's details
          if (gu.getUser() != null) {
            if (onLoadDoneRunnable != null)
              onLoadDoneRunnable.run();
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

package com.obdarex.ui.views.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.lorlalia.R;

/**
 * A ListView whose rows can be dragged left to uncover what lies under them. A row's moving part
 * is its child with id R.id.front; the row puts its back view (the buttons) under it, e.g. both in
 * one FrameLayout. Rows without a front (headers, footers) do not swipe.
 *
 * A horizontal drag slides the front; released past half of the way it opens, so that only
 * mOffsetLeft px of the front stay on screen, otherwise it slides back. One row is open at a time.
 * A touch anywhere but on the uncovered back of the open row closes it. Once a drag is taken as a
 * swipe, the list and the row get a cancel, so no click or scroll follows it. Positions given to
 * the listener are adapter positions (header rows not counted).
 */
public class SwipeListView extends ListView {

  private static final int SWIPE_ACTION_REVEAL = 0;
  private static final int ANIMATION_TIME = 250;

  private int mSwipeActionLeft = SWIPE_ACTION_REVEAL;
  private float mOffsetLeft;
  private SwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener();
  private OnTouchListener mMyOnTouchListener;
  private int mTouchSlop;

  // The row under the current touch.
  private View mTouchFront;
  private int mTouchPosition;
  private float mDownX;
  private float mDownY;
  private boolean mTouchWasOpen;
  private boolean mSwiping;
  private boolean mScrolling;
  private float mStartX;
  private float mRestX;

  // The open row, or null, and the row closed last.
  private View mOpenFront;
  private int mOpenPosition;
  private View mClosedFront;

  public SwipeListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /**
   * Only 0 (reveal the back) swipes; any other action turns swiping off.
   */
  public void setSwipeActionLeft(int action) {
    mSwipeActionLeft = action;
  }

  /**
   * How many px of the front stay on screen when a row is open. With 756 on a 1080 px wide row
   * the front moves 324 px left.
   */
  public void setOffsetLeft(float offsetLeft) {
    mOffsetLeft = offsetLeft;
  }

  public void setSwipeListViewListener(SwipeListViewListener listener) {
    mSwipeListViewListener = listener != null ? listener : new BaseSwipeListViewListener();
  }

  /**
   * Gets every touch event that reaches the list, before the list handles it. Its return value is
   * ignored, so it cannot take the touch from the list.
   */
  public void setMyOnTouchListener(OnTouchListener listener) {
    mMyOnTouchListener = listener;
  }

  /**
   * A plain touch listener takes the place of the one given to setMyOnTouchListener
   * (FeedFragment.disableDragToRefresh turns the pull-to-refresh off this way). Swiping stays.
   */
  @Override
  public void setOnTouchListener(OnTouchListener listener) {
    super.setOnTouchListener(listener);
    mMyOnTouchListener = null;
  }

  /**
   * Slides the open row back. Costs nothing when no row is open, so adapters may call it for
   * every row they bind.
   */
  public void closeOpenedItems() {
    if (mOpenFront == null) {
      return;
    }
    View front = mOpenFront;
    mOpenFront = null;
    mClosedFront = front;
    front.animate().translationX(0).setDuration(ANIMATION_TIME);
    mSwipeListViewListener.onClosed(mOpenPosition, false);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (mMyOnTouchListener != null) {
      mMyOnTouchListener.onTouch(this, ev);
    }
    if (handleSwipe(ev)) {
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Returns true while the gesture is a swipe, and the event must then not reach the list.
   */
  private boolean handleSwipe(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        mSwiping = false;
        mScrolling = false;
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchFront = null;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        if (position != INVALID_POSITION) {
          mTouchFront = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.front);
          mTouchPosition = position - getHeaderViewsCount();
        }
        mTouchWasOpen = mTouchFront != null
            && (mTouchFront == mOpenFront || mTouchFront == mClosedFront);
        if (mOpenFront != null && (mTouchFront != mOpenFront || mDownX < rightEdge(mOpenFront))) {
          closeOpenedItems();
        }
        return false;
      }
      case MotionEvent.ACTION_MOVE: {
        if (mSwiping) {
          moveFront(ev.getX() - mDownX);
          return true;
        }
        if (mTouchFront == null || mScrolling || mSwipeActionLeft != SWIPE_ACTION_REVEAL) {
          return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
            && (dx < 0 || mTouchFront.getTranslationX() < 0)) {
          startSwipe(ev);
          return true;
        }
        if (Math.abs(dy) > mTouchSlop) {
          mScrolling = true;
        }
        return false;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (mSwiping) {
          mSwiping = false;
          settle();
          return true;
        }
        return false;
      default:
        return mSwiping;
    }
  }

  private void startSwipe(MotionEvent ev) {
    mSwiping = true;
    // The list and the row saw the touch start; they drop it now.
    MotionEvent cancel = MotionEvent.obtain(ev);
    cancel.setAction(MotionEvent.ACTION_CANCEL);
    super.dispatchTouchEvent(cancel);
    cancel.recycle();
    getParent().requestDisallowInterceptTouchEvent(true);

    mTouchFront.animate().cancel();
    mStartX = mTouchFront.getTranslationX();
    // A row that was open slides back to 0 if not opened; a closed one goes back to where it was
    // (a hint may have shifted it a little).
    mRestX = mTouchWasOpen ? 0 : mStartX;
    // Measured from here, so the front does not jump by the slop.
    mDownX = ev.getX();
    if (mTouchFront == mOpenFront) {
      mSwipeListViewListener.onStartClose(mTouchPosition, false);
    } else {
      mSwipeListViewListener.onStartOpen(mTouchPosition, mSwipeActionLeft, false);
    }
  }

  private void moveFront(float dx) {
    float x = Math.max(openX(mTouchFront), Math.min(0, mStartX + dx));
    mTouchFront.setTranslationX(x);
    mSwipeListViewListener.onMove(mTouchPosition, x);
  }

  /**
   * Opens the row if the front was let go past half of the way, else slides it back.
   */
  private void settle() {
    float openX = openX(mTouchFront);
    if (openX < 0 && mTouchFront.getTranslationX() < openX / 2) {
      mTouchFront.animate().translationX(openX).setDuration(ANIMATION_TIME);
      if (mOpenFront != mTouchFront) {
        mOpenFront = mTouchFront;
        mOpenPosition = mTouchPosition;
        mSwipeListViewListener.onOpened(mTouchPosition, false);
      }
    } else {
      mTouchFront.animate().translationX(Math.min(0, mRestX)).setDuration(ANIMATION_TIME);
      if (mOpenFront == mTouchFront) {
        mOpenFront = null;
        mClosedFront = mTouchFront;
        mSwipeListViewListener.onClosed(mTouchPosition, false);
      }
    }
  }

  /**
   * The translation of an open front: it keeps mOffsetLeft px on screen.
   */
  private float openX(View front) {
    return Math.min(0, mOffsetLeft - front.getWidth());
  }

  /**
   * The right edge of the (translated) front in list coordinates.
   */
  private float rightEdge(View front) {
    float x = front.getRight() + front.getTranslationX();
    for (View parent = (View) front.getParent(); parent != this;
        parent = (View) parent.getParent()) {
      x += parent.getLeft();
    }
    return x;
  }
}

package com.obdarex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to its listener.
 */
public class ScrollViewPlus extends ScrollView {

  public interface OnScrollViewListener {
    void onScrollChanged(ScrollViewPlus v, int l, int t, int oldl, int oldt);
  }

  private OnScrollViewListener mOnScrollViewListener;

  public ScrollViewPlus(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnScrollViewListener(OnScrollViewListener listener) {
    mOnScrollViewListener = listener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (mOnScrollViewListener != null) {
      mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
    }
  }
}

/*
 * Scrolls a ScrollView vertically by delta pixels from the position captured at construction, so
 * it should be created just before it starts.
 */
package com.obdarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class ScrollAnimation extends Animation {

	private ScrollView mScrollView;
	private int mDelta;
	private int mStartY;

	public ScrollAnimation(ScrollView scrollView, int delta) {
		super();
		mScrollView = scrollView;
		mDelta = delta;
		mStartY = scrollView.getScrollY();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int currY;
		// With a start of 200, a delta of 300 and a time of 0.5, this gives 350; the int cast
		// truncates toward zero.
		currY = (int) (mStartY + (mDelta * interpolatedTime));
		mScrollView.scrollTo(0, currY);
	}
}

/*
 * Drops clicks that arrive within 1000 ms of the last accepted click and passes the rest to
 * handleOnClick.
 */
package com.obdarex.utils;

import android.view.View;

public abstract class SafeOnClickListener implements View.OnClickListener {

	private static final long TIME_BETWEEN_CLICKS = 1000; // ms
	private long mLastClickTime;

	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - mLastClickTime > TIME_BETWEEN_CLICKS) {
			mLastClickTime = System.currentTimeMillis();
			handleOnClick(v);
		}
	}

	public abstract void handleOnClick(View v);
}

/*
 * Debounces list item clicks: a click accepted at 5000 ms blocks others until after 6000 ms, a
 * click exactly 1000 ms later is still dropped, and dropped clicks do not reset the timer.
 */
package com.obdarex.utils;

import android.view.View;
import android.widget.AdapterView;

public abstract class SafeOnItemClickListener implements AdapterView.OnItemClickListener {

	private static final long TIME_BETWEEN_CLICKS = 1000; // ms
	private long mLastClickTime;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (System.currentTimeMillis() - mLastClickTime > TIME_BETWEEN_CLICKS) {
			mLastClickTime = System.currentTimeMillis();
			handleOnClick(arg0, arg1, arg2, arg3);
		}
	}

	public abstract void handleOnClick(AdapterView<?> arg0, View arg1, int arg2, long arg3);
}

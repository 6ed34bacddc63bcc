/*
 * A Thread with a cooperative cancel flag. cancel does not interrupt the thread; the run code must
 * poll isCancelled and stop on its own.
 */
package com.obdarex.utils;

public class CancelableThread extends Thread {
	private boolean mCancelled;

	public boolean isCancelled() {
		return mCancelled;
	}

	public void cancel() {
		mCancelled = true;
	}
}

/*
 * Two static overloads send the app's output to logcat: messages at debug level, and throwables at
 * error level with their stack trace. Callers throughout the app hand their caught exceptions to
 * the throwable form.
 */
package com.obdarex;

import android.util.Log;

import com.lorlalia.BuildConfig;

/**
 * Debug log of the app. Writes to logcat under one tag, and only in debug builds
 * (BuildConfig.DEBUG); release builds log nothing. Never throws, so it is safe inside catch
 * blocks and before anything is initialised.
 */
public final class Logger {

	private static final String TAG = "obdarex";

	private Logger() {
	}

	/**
	 * A null message is logged as "null".
	 */
	public static void l(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Logs the throwable with its stack trace. A null throwable is logged as "null".
	 */
	public static void l(Throwable t) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, String.valueOf(t), t);
		}
	}
}

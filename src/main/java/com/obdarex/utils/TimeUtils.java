/*
 * Converts counts of 100 ns ticks, 10000 per millisecond, into milliseconds since the epoch by
 * subtracting TICKS_AT_EPOCH.
 */
package com.obdarex.utils;

public class TimeUtils {
	private final static long TICKS_AT_EPOCH = 621355968000000000L;
	private final static long TICKS_PER_MILLISECOND = 10000;

	public static long tickToMs(long ticks) {
		return (ticks - TICKS_AT_EPOCH)/TICKS_PER_MILLISECOND;
	}
}

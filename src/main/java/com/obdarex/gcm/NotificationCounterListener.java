/*
 * Callback interface: a listener gets a notification count, parameter and type, and returns a
 * boolean.
 */
package com.obdarex.gcm;

public interface NotificationCounterListener {
	public boolean onNotificationCounterUpdated(int notCount, String param, int type);
}

/*
 * Callback through which an implementer fills in a supplied result Intent.
 */
package com.obdarex.utils;

import android.content.Intent;

public interface ResultIntentBuilder {

	public void buildResultIntent(Intent intent);
}

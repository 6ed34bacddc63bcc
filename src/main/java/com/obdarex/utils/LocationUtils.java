/*
 * Picks the more accurate of the GPS and network last-known fixes and stores its coordinates in
 * the public static mLat and mLng.
 */
package com.obdarex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

	/**
	 * Both start at 0,0 and keep their previous values whenever neither enabled provider yields a
	 * fix.
	 */
	public static float mLat = 0.0f;
	public static float mLng = 0.0f;

	public static void getLastLocation(Context context) {
		boolean gps_enabled = false;
		boolean network_enabled = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Location net_loc = null;
		Location gps_loc = null;
		Location finalLoc = null;

		if (gps_enabled)
			gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (network_enabled)
			net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (gps_enabled || network_enabled) {
			if (gps_loc != null && net_loc != null) {
				// A lower getAccuracy means a smaller error radius, so GPS at 8 m beats network at
				// 40 m; a tie goes to GPS.
				if (gps_loc.getAccuracy() <= net_loc.getAccuracy()) {
					finalLoc = gps_loc;
				} else {
					finalLoc = net_loc;
				}
			} else {
				if (gps_loc != null) {
					finalLoc = gps_loc;
				} else if (net_loc != null) {
					finalLoc = net_loc;
				}
			}
			if (finalLoc != null) {
				// Narrowed to float, which keeps about seven significant digits.
				mLat = (float) finalLoc.getLatitude();
				mLng = (float) finalLoc.getLongitude();
			}
		}
	}
}

/*
 * STAND-IN: plain replacement for Google Play services (common: GooglePlayServicesUtil), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-in services (map, location) rest on the device's own location service: SUCCESS
	 * when it is there, SERVICE_MISSING when not.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}

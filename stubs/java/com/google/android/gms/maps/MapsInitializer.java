/*
 * STAND-IN: plain replacement for Google Play services (maps: MapsInitializer), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/** Fails when the device has no location service for the stand-in map to use. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code != ConnectionResult.SUCCESS) {
			throw new GooglePlayServicesNotAvailableException(code);
		}
	}
}

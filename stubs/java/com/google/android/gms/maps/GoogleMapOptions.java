/*
 * STAND-IN: plain replacement for Google Play services (maps: GoogleMapOptions), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps;

/** Options of a map made by SupportMapFragment.newInstance(GoogleMapOptions). */
public final class GoogleMapOptions {
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public Boolean getZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public Boolean getCompassEnabled() {
		return compassEnabled;
	}
}

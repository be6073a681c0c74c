/*
 * STAND-IN: plain replacement for Google Play services (maps: BitmapDescriptor), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps.model;

/** A marker image: an app resource, or the default pin in a hue. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/** The drawable resource, or 0 for a default pin. */
	public int getResourceId() {
		return resourceId;
	}

	/** The hue of a default pin (0-360). */
	public float getHue() {
		return hue;
	}
}

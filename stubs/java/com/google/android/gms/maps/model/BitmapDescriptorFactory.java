/*
 * STAND-IN: plain replacement for Google Play services (maps: BitmapDescriptorFactory), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps.model;

/**
 * These methods work before any map exists or MapsInitializer runs, whereas the Play services
 * factory throws at that point.
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_ORANGE = 30.0f;
	public static final float HUE_YELLOW = 60.0f;
	public static final float HUE_GREEN = 120.0f;
	public static final float HUE_CYAN = 180.0f;
	public static final float HUE_AZURE = 210.0f;
	public static final float HUE_BLUE = 240.0f;
	public static final float HUE_VIOLET = 270.0f;
	public static final float HUE_MAGENTA = 300.0f;
	public static final float HUE_ROSE = 330.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, HUE_RED);
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(0, HUE_RED);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0.0f || hue >= 360.0f) {
			throw new IllegalArgumentException("hue must be in [0, 360)");
		}
		return new BitmapDescriptor(0, hue);
	}
}

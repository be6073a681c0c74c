/*
 * STAND-IN: plain replacement for Google Play services (maps: CameraUpdateFactory), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, 0f);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0f);
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		// Only the target and zoom carry over here, whereas Play services also applies the
		// position's bearing and tilt.
		return new CameraUpdate(position.target, position.zoom, 0f);
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, null, 1f);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, null, -1f);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, 0f);
	}

	public static CameraUpdate zoomBy(float amount) {
		return new CameraUpdate(null, null, amount);
	}
}

/*
 * STAND-IN: plain replacement for Google Play services (maps: Marker), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a GoogleMap; made by GoogleMap.addMarker and kept by the map until removed. */
public final class Marker {
	private final GoogleMap map;
	private final String id;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private boolean visible;
	private boolean infoWindowShown;

	/** Used by GoogleMap.addMarker. */
	public Marker(GoogleMap map, String id, MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		this.map = map;
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.visible = options.isVisible();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.invalidate();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		map.invalidate();
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		map.invalidate();
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.invalidate();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		map.invalidate();
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			map.showInfoWindow(null);
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** Used by GoogleMap, which keeps at most one info window open. */
	public void setInfoWindowShown(boolean shown) {
		infoWindowShown = shown;
	}

	public void remove() {
		map.removeMarker(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Marker && ((Marker) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

/*
 * STAND-IN: plain replacement for Google Play services' GoogleMap
 * (com.google.android.gms.maps.GoogleMap), which no registry serves. It keeps its markers,
 * camera, listeners and my-location state; SupportMapFragment's view draws them (no map tiles).
 * "My location" comes from Android's LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		/** A whole custom window for the marker, or null to use getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The contents of the default window, or null for the title and snippet. */
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		/** @return true when the click is consumed (no info window is opened). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<OnMapLoadedCallback> pendingLoadedCallbacks = new ArrayList<OnMapLoadedCallback>();
	private int nextMarkerId;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private Context context;
	private View view;
	private boolean loaded;
	private boolean myLocationEnabled;
	private int mapType = MAP_TYPE_NORMAL;
	private Marker infoWindowMarker;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	GoogleMap(Context context) {
		this.context = context;
	}

	void setContext(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	void attachView(View view) {
		this.view = view;
	}

	/**
	 * Called by the map view once it has been laid out: the map counts as loaded from then on, and
	 * the waiting loaded callbacks run after the layout pass.
	 */
	void onViewLaidOut() {
		if (loaded) {
			return;
		}
		loaded = true;
		final List<OnMapLoadedCallback> callbacks = new ArrayList<OnMapLoadedCallback>(pendingLoadedCallbacks);
		pendingLoadedCallbacks.clear();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (OnMapLoadedCallback callback : callbacks) {
					callback.onMapLoaded();
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + (nextMarkerId++), options);
		markers.add(marker);
		invalidate();
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		showInfoWindow(null);
		markers.clear();
		invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		invalidate();
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null) {
			return;
		}
		if (loaded) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		} else {
			pendingLoadedCallbacks.add(callback);
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
		invalidate();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The device's most recent location fix while my-location is enabled, else null. */
	public Location getMyLocation() {
		if (!myLocationEnabled || context == null) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return best;
	}

	/** Stand-in only (no such call in Play services): the markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	// ----- used by Marker and the map view -----

	/** Redraws the map view, if there is one. */
	public void invalidate() {
		if (view != null) {
			view.postInvalidate();
		}
	}

	/** Removes one marker (Marker.remove). */
	public void removeMarker(Marker marker) {
		if (marker == infoWindowMarker) {
			showInfoWindow(null);
		}
		markers.remove(marker);
		invalidate();
	}

	/** Opens the info window of a marker, closing any other; null closes it. */
	public void showInfoWindow(Marker marker) {
		if (infoWindowMarker != null) {
			infoWindowMarker.setInfoWindowShown(false);
		}
		infoWindowMarker = marker != null && markers.contains(marker) ? marker : null;
		if (infoWindowMarker != null) {
			infoWindowMarker.setInfoWindowShown(true);
		}
		invalidate();
	}

	Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	Context getContext() {
		return context;
	}

	/** A tap on a marker: its listener first; unless consumed, the info window opens. */
	void onMarkerTapped(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		showInfoWindow(marker);
	}

	void onInfoWindowTapped(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void onMapTapped(LatLng point) {
		showInfoWindow(null);
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}

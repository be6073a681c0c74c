/*
 * STAND-IN: plain replacement for Google Play services' SupportMapFragment
 * (com.google.android.gms.maps.SupportMapFragment), which no registry serves. A support Fragment
 * whose view draws the markers of its GoogleMap around the camera (no map tiles).
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(null);
	private GoogleMapOptions options = new GoogleMapOptions();

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		map.setContext(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.setContext(inflater.getContext());
		MapRendererView view = new MapRendererView(inflater.getContext(), map, options);
		map.attachView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		map.attachView(null);
		super.onDestroyView();
	}

	/** The map of this fragment; the same object for the fragment's whole life. */
	public final GoogleMap getMap() {
		return map;
	}
}

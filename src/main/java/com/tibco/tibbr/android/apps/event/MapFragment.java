package com.tibco.tibbr.android.apps.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Utility class for easily obtaining the layout view when it is created.
 */
public class MapFragment extends SupportMapFragment {

	/**
	 * Notified when the map view has been created.
	 */
	public interface ReadyListener {
		
		/**
		 * Called synchronously from onCreateView, right after the map view is built.
		 */
		public void onReady();
	}

	// the ready listener
	ReadyListener readyListener;
	
	/**
	 * Creates an instance of the map fragment
	 * @return
	 */

	public static MapFragment newInstance() {
	
		return new MapFragment();
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.SupportMapFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The listener must be assigned before the view is created. Set later, it is never called
		// for that view.
		if (readyListener != null)
			readyListener.onReady();
		
		return mapView;
	}

}

/*
 * Shows the user's position and nearby subjects on a Google map, and opens a subject's wall when
 * its marker info window is tapped. onActivityCreated registers a receiver for SUBJECT_NEAR_BY_ME
 * broadcasts carrying a subjectList, makes sure a map fragment exists and fires a
 * SubjectNearbyRequest without waiting for a result. onResume fetches the map and centres it on
 * the user. The receiver draws onto that same map, so its markers depend on onResume having run.
 * The receiver is registered once per view and unregistered in onDestroyView.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.SubjectNearbyRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UISubjectNearByMeMapTab extends Fragment {

	private SupportMapFragment mapFragment;
	private GoogleMap googleMap;
	private LatLng currentLatLng;
	private Context context;
	/**
	 * Maps each drawn marker to its subject, so the info-window listener can find which wall to
	 * open; rebuilt on every broadcast.
	 */
	private HashMap<Marker, Subject2> markerSubjects;
	private LocationHelper locationHelper;
	private TibbrUtils utils;
	private ArrayList<Subject2> subjectList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.map_view, container, false);
		context = getActivity();
		utils = new TibbrUtils(context);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		locationHelper = LocationHelper.getInstance(context);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SUBJECT_NEAR_BY_ME");
		// Registered with the app broadcast permission, so only senders holding it reach the
		// receiver; onDestroyView undoes this, keeping the two calls paired per view.
		context.registerReceiver(subjectReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(com.tibco.tibbr.android.R.id.map);
		// The map fragment is created and attached only when none is already present under the map
		// container id.
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			FragmentTransaction manager = getChildFragmentManager().beginTransaction();
			manager.add(com.tibco.tibbr.android.R.id.map, mapFragment);
			manager.commit();
		}

		// The current position is read from LocationHelper once, when the view is created.
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchGeoUrl(AppSettings.getLoggedInUserId(), 1, 15, Double.toString(locationHelper.latitude), Double.toString(locationHelper.longitude)));
		new SubjectNearbyRequest(context).execute(url, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// getMap can return null while the map is unavailable, and in that case neither the user
		// marker nor the camera move happens.
		googleMap = mapFragment.getMap();

		if (googleMap != null) {

			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(locationHelper.latitude, locationHelper.longitude));
			marker.icon(BitmapDescriptorFactory.fromResource(com.tibco.tibbr.android.R.drawable.ic_marker_orange));
			googleMap.addMarker(marker);

			currentLatLng = new LatLng(locationHelper.latitude, locationHelper.longitude);
			// Zoom level 16, centred on the same position the orange marker shows.
			CameraUpdate updateBounds = CameraUpdateFactory.newLatLngZoom(currentLatLng, 16);
			googleMap.moveCamera(updateBounds);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		context.unregisterReceiver(subjectReceiver);
	}

	private BroadcastReceiver subjectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle result = null;
			result = intent.getExtras();
			try {
				// A broadcast without extras is ignored. Anything thrown while reading the list or
				// drawing markers, including when googleMap is not yet set, is swallowed and the
				// broadcast is dropped.
				if (result != null) {
					subjectList = (ArrayList<Subject2>) intent.getExtras().get("subjectList");
					markerSubjects = new HashMap<Marker, Subject2>();
					for (Subject2 subject : subjectList) {
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(new LatLng(subject.geoLocation.latitude, subject.geoLocation.longitude));
						markerOptions.title(subject.getDisplayOrName());
						markerOptions.snippet(subject.description);
						markerOptions.icon(BitmapDescriptorFactory.fromResource(com.tibco.tibbr.android.R.drawable.ic_marker_blue));
						Marker marker = googleMap.addMarker(markerOptions);
						markerSubjects.put(marker, subject);
					}

					// The listener is replaced on each broadcast and resolves taps through the
					// newest markerSubjects map.
					googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {
							Subject2 mySubject = markerSubjects.get(marker);

							if (mySubject != null) {
								// Tablets get only the subject id; phones also get the name and
								// display name for UISubjectWallScreen.
								if (TibbrUtils.isTablet(UISubjectNearByMeMapTab.this.context)) {

									Intent Intent = new Intent(UISubjectNearByMeMapTab.this.context, SubjectWallActivity.class);
									Intent.putExtra("subjectId", mySubject.id);
									startActivity(Intent);
								} else {
									Intent intent = new Intent(UISubjectNearByMeMapTab.this.context, UISubjectWallScreen.class);
									intent.putExtra("subjectId", mySubject.id);
									intent.putExtra("subjectName", mySubject.name);
									intent.putExtra("subjectDisplayName", mySubject.getDisplayOrName());
									startActivity(intent);
								}
							}
						}
					});
				}
			} catch (Exception ex) {
			}
		}
	};
}

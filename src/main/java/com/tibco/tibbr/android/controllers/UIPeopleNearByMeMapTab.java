/*
 * Plots people near the current location as markers on a Google map. onActivityCreated registers a
 * receiver for the "PEOPLE_NEAR_BY_ME" broadcast, adds a SupportMapFragment as a child fragment,
 * and starts a PeopleNearbyLoader on a geo search URL built from LocationHelper's coordinates. The
 * receiver turns the delivered user list into green markers and records each one in markerUsers,
 * so a tap on an info window opens that user's wall. onResume takes the map from the fragment and
 * draws an orange current-location marker, and the receiver relies on map being set there. The
 * receiver is unregistered in onDestroyView.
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
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PeopleNearbyLoader;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIPeopleNearByMeMapTab extends Fragment {

	private Context context;
	private TibbrUtils connectivityHelper;
	private LatLng currentLatLng;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private LocationHelper userLocation;
	/**
	 * Rebuilt on every broadcast; it is the only way an info-window click finds the User behind a
	 * marker.
	 */
	private HashMap<Marker, User> markerUsers;
	private Marker currentLocationMarker;
	private ArrayList<User> people;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.map_view, container, false);
		context = getActivity();
		connectivityHelper = new TibbrUtils(context);		
		return view;
	}

	// Registers for nearby people results, adds the map and requests the people around the current location.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		userLocation = LocationHelper.getInstance(context);

		IntentFilter filter = new IntentFilter();
		filter.addAction("PEOPLE_NEAR_BY_ME");
		// Passing the app permission limits delivery to senders that hold it.
		context.registerReceiver(peopleReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fm = getChildFragmentManager().beginTransaction();
		// Places the map inside the R.id.map container of this fragment's layout.
		fm.add(com.tibco.tibbr.android.R.id.map, mapFragment);
		fm.commit();

		// Built from the logged-in user's id and the current latitude and longitude as strings.
		String url = ApiUrls.buildUserSearchGeoUrl(AppSettings.getLoggedInUserId(), 1, 15, 
				Double.toString(userLocation.latitude), Double.toString(userLocation.longitude));

		PeopleNearbyLoader peopleNearByMeLoader = new PeopleNearbyLoader(context);
		// The loader's results are expected back through the broadcast registered above.
		peopleNearByMeLoader.execute(TibbrUtils.buildFullUrl(url), null);
	}

	private BroadcastReceiver peopleReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without extras are ignored, and the markers stay as they are.
			if (intent.getExtras() != null) {
				people = (ArrayList<User>) intent.getExtras().get("peopleList");				
				// A fresh map per broadcast means markers from an earlier broadcast stay drawn but
				// no longer resolve to a user, so the null check below skips their clicks.
				markerUsers = new HashMap<Marker, User>();
				for(User user : people) {

					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(user.geoLocation.latitude, user.geoLocation.longitude));
					options.title(user.fullName);
					options.snippet(user.description);
					options.icon(BitmapDescriptorFactory.fromResource(com.tibco.tibbr.android.R.drawable.ic_marker_green));
					Marker marker = map.addMarker(options);
					markerUsers.put(marker, user);
				}
				// Replaced on each broadcast so that it reads the current markerUsers.
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						User selectedUser = markerUsers.get(marker);
						if (selectedUser != null) {
							if (TibbrUtils.isTablet(UIPeopleNearByMeMapTab.this.context)) {
								Intent intent = new Intent(UIPeopleNearByMeMapTab.this.context, UIPeopleWallScreen.class);
								intent.putExtra("userId", selectedUser.id);
								startActivity(intent);
							} else {
								Intent intent = new Intent(UIPeopleNearByMeMapTab.this.context, UIUserWallScreenPager.class);
								intent.putExtra("userId", selectedUser.id);
								startActivity(intent);
							}
						}
					}
				});
			}
		}
	};


	// Marks the current location on the map and centres the camera on it.
	@Override
	public void onResume() {
		super.onResume();

		map = mapFragment.getMap();

		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(userLocation.latitude, userLocation.longitude));
		options.icon(BitmapDescriptorFactory.fromResource(com.tibco.tibbr.android.R.drawable.ic_marker_orange));
		// Removing the previous marker keeps repeated resumes from stacking current-location
		// markers.
		if (currentLocationMarker != null) {
			currentLocationMarker.remove();
		}
		currentLocationMarker = map.addMarker(options);

		currentLatLng = new LatLng(userLocation.latitude, userLocation.longitude);
		// Centres the camera on the current position at zoom level 16.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, 16);
		map.moveCamera(cameraUpdate);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registerReceiver call in onActivityCreated.
		context.unregisterReceiver(peopleReceiver);		
	}

}

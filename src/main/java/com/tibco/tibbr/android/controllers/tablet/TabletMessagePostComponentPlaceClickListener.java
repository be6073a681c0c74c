/*
 * Moves the check-in map to the place picked in the nearby-places list and stores that place as
 * the component's selected location. Row 0 uses the component's latitude and longitude fields. Any
 * other row reads the place at the same index in nearbyPlaces, so the list rows and that list must
 * stay aligned.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tibco.tibbr.android.R;

final class TabletMessagePostComponentPlaceClickListener implements AdapterView.OnItemClickListener
{
	private final TabletMessagePostComponent.PlacesSearchTask task;

	TabletMessagePostComponentPlaceClickListener(TabletMessagePostComponent.PlacesSearchTask paramPlacesSearchTask)
	{
		task = paramPlacesSearchTask;
	}


	@Override
	public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {

		task.component.map.a();
		// The selected row is recorded on the adapter, which is redrawn at the end so it can show
		// the new selection.
		task.adapter.selectedPosition = paramInt;

		if (paramInt == 0) {
			// Normal checkin
			task.component.selectedLatLng = new LatLng(task.component.latitude, task.component.longitude);
			// Both branches zoom to level 16 on the chosen point, place a check-in marker there
			// and keep it in component.marker.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(task.component.selectedLatLng, 16.0f);
			task.component.map.a(cameraUpdate);
			MarkerOptions options = new MarkerOptions();
			options.position(task.component.selectedLatLng);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew));
			task.component.marker = task.component.map.addMarker(options);
		}
		else {
			//It is not 0, which means it is one of the list items from PLACES API. 
			//Draw those on the map.
			String latitude = ((NearbyPlace) task.component.nearbyPlaces.get(paramInt)).latitude;
			String longitude = ((NearbyPlace) task.component.nearbyPlaces.get(paramInt)).longitude;
			// Coordinates are stored as strings and parsed here. A value that is not a number
			// throws NumberFormatException, which this method does not catch.
			double latt = Double.parseDouble(latitude);
			double longt = Double.parseDouble(longitude);
			task.component.selectedLatLng = new LatLng(latt, longt);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(task.component.selectedLatLng, 16.0f);
			task.component.map.a(cameraUpdate);
			MarkerOptions options = new MarkerOptions();
			options.position(task.component.selectedLatLng);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew));
			task.component.marker = task.component.map.addMarker(options);
		}
		task.adapter.notifyDataSetChanged();
	}

}

/*
 * Shows a Google map in this fragment, marks positions on it, and on resume centres it on the
 * device's location with a marker titled by that spot's geocoded address. onCreateView reads the
 * messages argument and calls initMap, which adds a child MapFragment. That child calls onReady,
 * which takes the GoogleMap and registers a callback that redraws the markers and sets mapLoaded
 * once the map has loaded. onResume checks that a location provider is on; only after mapLoaded
 * does it move the camera and replace currentMarker. The map, mapLoaded and currentMarker fields
 * carry state between these steps.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIEventMapFragment extends Fragment implements MapFragment.ReadyListener {
	
	/**
	 * The child map fragment. initMap creates it once, with this fragment as its ready listener.
	 */
	private MapFragment mapFragment = null;
	
	/**
	 * Set in onReady. It stays null until the map reports ready, and while it is null onResume
	 * skips all map work.
	 */
	private GoogleMap map = null;
	private com.google.android.gms.location.LocationClient locationClient=null;
	
	private View rootView = null;
	
	/**
	 * Cleared when the user cancels the location dialog, and then applied to firstButton and
	 * secondButton if they are set.
	 */
	boolean enabled=true;
	/**
	 * Set by the loaded callback. onResume touches the location and camera only after this is
	 * true.
	 */
	protected boolean mapLoaded=false;
	
	private View checkinView=null;
	Button firstButton;
	Button secondButton;
	
	Context context;
	
	private boolean gpsEnabled, networkEnabled;
	
	private LocationManager locationManager = null;
	private Location currentLocation=null;
	
	private Geocoder geocoder;
	private String currentAddress=null;
	/**
	 * The current-location marker. It is removed before a new one is added, so repeated resumes
	 * leave only one such marker.
	 */
	private Marker currentMarker=null;
	private LatLng currentLatLng;
	LatLng markerLatLng=null;
	
	/**
	 * A single view reused by InfoWindowAdapter for every marker.
	 */
	View infoWindowView=null;
	
	public ArrayList<Message2> messages = new ArrayList<Message2>();
	
	 /**
	  * Adds the MapFragment to the myMapFragCheckin container only when none exists yet. The calls
	  * from onCreateView and onResume therefore add it once per fragment instance.
	  */
	 private void initMap() {
			GoogleMapOptions googleMapOptions = new GoogleMapOptions().zoomControlsEnabled(false).compassEnabled(false);
			
			if(mapFragment==null){
            	mapFragment = MapFragment.newInstance();
	            mapFragment.readyListener = this;
				android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.myMapFragCheckin, mapFragment);
				fragmentTransaction.commit();
            }
			
	 }
	 
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        rootView =inflater.inflate(R.layout.event_map_layout, container, false);
	        infoWindowView = inflater.inflate(R.layout.info_window_layout, container, false);
	        context = this.getActivity();
	        
	        // The fragment needs arguments holding a serializable ArrayList of Message2 under
	        // "key". Without arguments, getArguments returns null and the next line throws.
	        Bundle b = this.getArguments();
	        
	        //get the messages bundle data
	        messages = (ArrayList<Message2>) b.getSerializable("key");
	        
	        checkinView=rootView.findViewById(R.id.myMapFragCheckin);
	        
	        locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
			initMap();
	        return rootView;
	    }
	 
	 @Override
		public void onReady() {
		 	System.out.println("the google map is "+mapFragment.getMap());
		 	if(mapFragment==null){
		 		initMap();
		 	}
		 
			 // If no GoogleMap is available, map stays null and no loaded callback is registered.
			 map = mapFragment.getMap();
			 if(map!=null){
				 GoogleMap.OnMapLoadedCallback loadedCallback = new GoogleMap.OnMapLoadedCallback() { 
		                @Override 
		                public void onMapLoaded() { 
		                    // Map is loaded
		                	System.out.println("On Map Loaded");
		                	if(map!=null){
		                		map.setMyLocationEnabled(true);
		                		if(locationClient!=null){
		            				locationClient.getLastLocation();
		                			currentLocation = map.getMyLocation();
		                		}
		                		mapLoaded=true;
		                	}
		                	// Clearing removes every marker added earlier, including the one
		                	// currentMarker refers to.
		                	map.clear();
		                	
		                	// When there are messages, three markers are added at fixed positions,
		                	// one per loop pass. Their contents do not affect the positions. With
		                	// no messages, one marker goes at the first of those positions.
		                	if(messages.size()>0){
		                		
		                		for(int i=0;i<3;i++){
				                	if(i==0){
				                		markerLatLng = new LatLng(19.396815782072867, 72.92500711977482);
				                	}else if(i==1){
				                		markerLatLng = new LatLng(13.260923619248628, 77.39100717008114);
				                	}else{
				                		markerLatLng = new LatLng(22.026619613025815, 87.68961422145367);
				                	}
			                		
			                		MarkerOptions markerOptions = new MarkerOptions();
			                		markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
			                		markerOptions.position(markerLatLng);
			                		markerOptions.title("test location");
			                		map.addMarker(markerOptions);
				    				
				    				// An adapter is set on each pass, and the map keeps the last
				    				// one.
				    				map.setInfoWindowAdapter(new InfoWindowAdapter(getActivity().getLayoutInflater()));
				    				
				    				// Each pass moves the camera, so the view ends centred on the
				    				// third marker at zoom 2.
				    				map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, 2.0f));
				    				
			                	}
			                	
		                	}else{
		                		markerLatLng = new LatLng(19.396815782072867, 72.92500711977482);
		                		
		                		MarkerOptions markerOptions = new MarkerOptions();
		                		markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
		                		markerOptions.position(markerLatLng);
		                		markerOptions.title("test location");
		                		map.addMarker(markerOptions);
		    				
			    				map.setInfoWindowAdapter(new InfoWindowAdapter(getActivity().getLayoutInflater()));
			    					
			    				map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, 2.0f));
		                	}
		                	
		                } 
		            };
				 map.setOnMapLoadedCallback(loadedCallback);
		        }
		        
		}
	
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("Inside CheckinDetailWidget onResume()");
		try {
			
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			//Check for the location service availability
			gpsEnabled =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			// With both providers off, only the dialog is shown and the map is left untouched
			// during this resume.
			if (!gpsEnabled && !networkEnabled) {
				// notify user
				AlertDialog.Builder dialog =new AlertDialog.Builder(context);
	            	dialog.setMessage("LocationServicesTurnedOff");                
	            	dialog.setPositiveButton("TurnOnLocationService", new DialogInterface.OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	            			 Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            				// Opens the system location settings with request code 1 through
	            				// the activity, so any result goes to the activity rather than to
	            				// this fragment.
	            				getActivity().startActivityForResult(myIntent, 1);
	            	   	}
	            	});
	            	dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		            		enabled=false;
		            		if(firstButton!=null){
		            			firstButton.setEnabled(enabled);
		            			firstButton.setBackgroundColor(Color.GRAY);
		            		}
		            		if(secondButton!=null){
		            			secondButton.setEnabled(enabled);
		            			secondButton.setBackgroundColor(Color.GRAY);
		            		}
		            		
		            	}
	            	});
	            dialog.show();				
			}else{
				// Does nothing when the child map fragment already exists.
				initMap();
				if(map!=null){
					if(mapLoaded){
						map.setMyLocationEnabled(true);
						
						Criteria criteria = new Criteria();
						String bestAvailableProvider = locationManager.getBestProvider(criteria, false);
						
						// This is null until the map has a location fix. In that case
						// currentLatLng keeps its value from an earlier resume, or stays null, so
						// no camera move happens.
						currentLocation = map.getMyLocation();
						
						if(currentLocation!=null){
                			currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                			System.out.println("inside resume  : "+currentLocation+"  "+currentLocation.getLatitude()+"  "+currentLocation.getLongitude());
                			
                			currentAddress = null;
                			if(Locale.getDefault()!=null){
                				geocoder = new Geocoder(context, Locale.getDefault());
            					try{
            						// At most one result is requested. The address joins the lines
            						// present among its first three with spaces. An empty result
            						// list leaves currentAddress null.
            						List<Address> addresslist = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
            						if(addresslist!=null && !addresslist.isEmpty()){
            							StringBuilder addressText = new StringBuilder();
            							// For example, if the address lines are A, null and C, the
            							// result is "A C".
            							for(int i=0;i<3;i++){
            								String line = addresslist.get(0).getAddressLine(i);
            								if(line!=null){
            									if(addressText.length()>0){
            										addressText.append(" ");
            									}
            									addressText.append(line);
            								}
            							}
            							currentAddress = addressText.length()>0 ? addressText.toString() : null;
            						}
            					} catch (IOException e) {
            						System.out.println(e.getMessage());
            						e.printStackTrace();
            					}
                			}
						}
                			
            			// The last camera move sets the zoom to 16, whatever zoomIn did before it.
            			if(currentLatLng!=null){
            			CameraUpdate latLng = CameraUpdateFactory.newLatLng(currentLatLng);
            			
            			CameraUpdate zoom = CameraUpdateFactory.zoomIn();
            			
            			map.moveCamera(latLng);
            			
            			map.moveCamera(zoom);
            			
            			if(currentMarker!=null){
            				currentMarker.remove();
            			}
            			
            			// The marker gets the geocoded address as its title when one exists.
            			if(currentAddress!=null){
            				MarkerOptions markerOptions = new MarkerOptions();
            				markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
            				markerOptions.position(currentLatLng);
            				markerOptions.title(currentAddress);
            				currentMarker = map.addMarker(markerOptions);
            			} else{
            				MarkerOptions markerOptions = new MarkerOptions();
            				markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
            				markerOptions.position(currentLatLng);
            				currentMarker = map.addMarker(markerOptions);
            			}
            			
            			map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16.0f));
            			}
					}
				}
				
			}
		}catch (Exception e) {
			// Any failure is printed and skips the remaining steps of this resume.
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * getInfoWindow returns null, so the map draws its default frame and asks getInfoContents for
	 * the contents.
	 */
	public final class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	 {
			LayoutInflater inflater=null;
						
			 public InfoWindowAdapter(LayoutInflater inflater) {
					this.inflater=inflater;
			 }

			  @Override
			  public View getInfoWindow(Marker marker) {
				  return null;
			  }

			  // Fills the info window contents
			  @Override
			  public View getInfoContents(Marker marker) {
				  
			      // Every marker shows the same shared infoWindowView, filled with the same fixed
			      // time and location texts.
			      TextView timeText=(TextView) infoWindowView.findViewById(R.id.mapEventTimeText);
			      
			      TextView locationText=(TextView) infoWindowView.findViewById(R.id.mapEventLocationText);
			      
			      timeText.setText("2014-07-18");
				  locationText.setText("San francisco");
				  
			      return infoWindowView;
			  }
	 }
}

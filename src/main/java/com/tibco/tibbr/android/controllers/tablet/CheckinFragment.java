/*
 * Lets the user pick a check-in location on a Google map and returns it to the rest of the app as
 * a broadcast. Location fixes from the best fine-accuracy provider centre the map and are
 * reverse-geocoded into currentAddress. They also start a PlacesSearchTask, which queries the
 * Places web service around the selected coordinates and fills the list, with the current address
 * pinned as row 0. Tapping a row, or the debounced text filter, moves the marker and rewrites
 * selectedAddress, selectedLatitude and selectedLongitude, which the OK button broadcasts before
 * closing. The shared isSearching flag stops location updates from redrawing the map while the
 * user is filtering.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the map, search field and result list; every field below is read and written on the UI
 * thread except those set inside fetchPlaces, which runs on the AsyncTask worker.
 */
public class CheckinFragment extends FragmentActivity {
	
	
	ImageView okButton;
	ImageView closeButton;
	private TextView titleText;
	private Drawable titleIcon;
	List<Address> addresses;
	LinearLayout blackScreenLayout;
	ListView resultsList;
	EditText searchField;
	GoogleMap map;	
	public SearchResultAdapter adapter;	
	/**
	 * Replaced on each qualifying keystroke after the previous timer is cancelled, so only the
	 * last one's onFinish runs.
	 */
	private SearchDebounceTimer debounceTimer;
	private TibbrUtils viewHelper;
	/**
	 * Read from the launching intent's "isPrivate" extra; it stays false when there are no extras.
	 */
	private boolean isPrivate = false;
	ArrayList<String> searchNames;
	ArrayList<NearbyPlace> places = new ArrayList<NearbyPlace>();
	public Context context = this;
	URI searchUri;
	DefaultHttpClient httpClient;
	HttpResponse httpResponse;
	/**
	 * Set while the search text is longer than three characters; it blocks location fixes from
	 * clearing the map and relaunching the search, and it moves the highlight to row 1.
	 */
	private boolean isSearching = false;	
	/**
	 * current* holds the last GPS fix, while selected* holds what OK broadcasts and is also the
	 * centre of the next Places query.
	 */
	double currentLatitude, selectedLatitude;
	double currentLongitude, selectedLongitude;
	LocationManager locationManager;
	private LocationUpdateListener locationListener;
	Criteria criteria;
	LatLng currentLatLng;	
	String vicinity,selectedAddress,placeName;
	public String currentAddress;	
	Geocoder geocoder;
	Marker marker;	
	/**
	 * Row drawn with the checkin icon; it starts at 0, the current-address row.
	 */
	int selectedIndex;
	boolean firstFix = true;
	/**
	 * The filter runs 3000 ms after the last qualifying keystroke; onTick is empty, so the 1000 ms
	 * tick has no visible effect.
	 */
	long debounceDelayMs = 3000;
	long tickIntervalMs = 1000;

	private final class LocationUpdateListener implements LocationListener {        
        @Override
        public final void onLocationChanged(Location location) {
	        try {
	        	// Fixes arriving while the user filters are dropped entirely, so the filtered list
	        	// and marker are not replaced.
	        	if(location != null && !isSearching) { 
	        		 /* Remove existing markers */
          		  map.clear();
					/* Set the location object */
			        
			       	currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			       	CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(currentLatLng, 16); 
			       	map.moveCamera(loc);
			       
			        marker = map.addMarker(new MarkerOptions().position(currentLatLng).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew)));		        
			        currentLatitude = location.getLatitude();
			       	currentLongitude = location.getLongitude();
					/* Get the address from geocoder */
			       	geocoder = new Geocoder(CheckinFragment.this);
					// Asks for at most one address; if none comes back, get(0) throws, the
					// catch-all below swallows it, and neither the selection nor the search is
					// updated for this fix.
					addresses = geocoder.getFromLocation(currentLatitude, currentLongitude, 1);
					currentAddress = addresses.get(0).getAddressLine(0);	
			        // Only a non-empty address replaces the selection, so a blank geocode leaves
			        // the previous pick in place.
			        if(currentAddress != null && currentAddress.toString().length() > 0){
			        	selectedAddress = currentAddress;
			        	selectedLatitude = currentLatitude;
			        	selectedLongitude = currentLongitude;
			        }			              
			        /* Get the list of nearby locations */
			        if (!isSearching)
			        	new PlacesSearchTask().execute();	
				}
	        } catch(IOException e) {
				 e.printStackTrace();
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
        }
        
        @Override
			public void onProviderDisabled(String provider) {
				
			}
        @Override
			public void onProviderEnabled(String provider) {
				
			}
        @Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
       }
	
	/**
	 * Builds a fresh adapter over the given list each time, so the highlight and row labels are
	 * recomputed from selectedIndex and isSearching.
	 */
	private void showPlaces(ArrayList<NearbyPlace> places) {
		adapter = new SearchResultAdapter(CheckinFragment.this, places);
		TibbrUtils.hideKeyboard(context, searchField);
		if(isSearching) {
			// While filtering, row 1 is the first match after the pinned current-location row, the
			// same entry SearchDebounceTimer.onFinish selects.
			selectedIndex = 1;
		}
		resultsList.setAdapter(adapter);	
		

	}
	
	
	
	 public void childClick(View v) {
	    }
		/**
		 * Closes the activity without sending any broadcast.
		 */
		public void parentClick(View v) {
	    	finish();
	    }
	 
	 
	/**
	 * Renders one NearbyPlace per row; rows 0 and 1 get special titles in getView.
	 */
	final class SearchResultAdapter extends ArrayAdapter<NearbyPlace> {
		
		ArrayList<NearbyPlace> places;
		
		public SearchResultAdapter(Context context, ArrayList<NearbyPlace> places) {
			super(context, R.layout.rawlayoutforuimessagepost, places);
			this.places = places;
		}
		
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) CheckinFragment.this.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated on every call and convertView is never reused, so the
			// ViewHolder tag is written but never read back.
			convertView = inflater.inflate(R.layout.rawlayoutforuimessagepost, null);
			
			final ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.mytextview);
			holder.vicinityView = (TextView) convertView.findViewById(R.id.mytextviewithPosition);
			holder.iconView = (ImageView) convertView.findViewById(R.id.imageViewwithholder);
			
			convertView.setTag(holder);
			final NearbyPlace place = places.get(position);
			
			// Only the row at selectedIndex gets the checkin icon; every other row shows
			// newcheckin.
			if(position == selectedIndex) {	
				holder.iconView.setImageResource(R.drawable.checkin);
			} else {
				holder.iconView.setImageResource(R.drawable.newcheckin);				
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(place.name);
			}
			// The name is set again regardless of the branch above, so every row shows its place
			// name unless the switch below overrides it.
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(place.name);
			holder.vicinityView.setText(place.vicinity);		
			// Row 0 is the entry fetchPlaces builds from currentAddress, and it is titled with its
			// placeId. Row 1 is relabelled only when not searching, because during a search it
			// holds the first filter match.
			switch(position){
			case 0:
	
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText("Your Location is" + "\n" + place.placeId);
				break;		
		
			case 1: 
				if(!isSearching) {
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText("Your Current City is");
				}
				break;
			}
			
			
			return convertView;
		
		}	
	}
	
	public final class ViewHolder {
		TextView nameView;
		TextView vicinityView;
		ImageView iconView;
	} 
	
	/**
	 * Raw AsyncTask whose coordinates are captured by field initializers when the task is
	 * constructed on the UI thread, so selection changes made later do not alter a query already
	 * under way.
	 */
	public final class PlacesSearchTask extends AsyncTask {
		
		String latitudeText = String.valueOf(selectedLatitude);
		String longitudeText = String.valueOf(selectedLongitude);
		
		/**
		 * The list always starts with the current-address entry, so even a failed request yields
		 * one row. For example, three JSON results produce four entries, with the web results at
		 * indices 1 to 3.
		 */
		private ArrayList<NearbyPlace> fetchPlaces() {
			ArrayList<NearbyPlace> places = new ArrayList<NearbyPlace>();
			places.add(new NearbyPlace(currentAddress));
			try {
				// Searches a 500 m radius around the captured coordinates, using the key from
				// AppSettings.
				searchUri = new URI("https://maps.googleapis.com/maps/api/place/search/json?location=" + latitudeText + "," + longitudeText 
						+ "&radius=500&&sensor=false&key=" + AppSettings.getMapKey());
				httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				get.setURI(searchUri);
				String text;
				try {
					httpResponse = httpClient.execute(get);
					text = EntityUtils.toString(httpResponse.getEntity());
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				JSONObject json = new JSONObject(text);
				// A response without a "results" array throws here, outside the inner try, and the
				// generic catch returns only the current-address entry.
				JSONArray results = json.getJSONArray("results"); 		
				try {
	                searchNames = new ArrayList<String>();
					
	                //Set the Results into the list via the NearbyPlace model
	                for (int i = 0; i < results.length(); ++i) {
	                    JSONObject result = results.getJSONObject(i);
	                    places.add(new NearbyPlace(result));
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();                
	            }
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				
			}
			return places;			
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			return this.fetchPlaces();
		}
		@Override
		protected final void onPostExecute(Object v) {
			super.onPostExecute((ArrayList<NearbyPlace>) v);
			// Replaces the shared list so the debounce filter always works on the newest results.
			places = (ArrayList<NearbyPlace>) v;
			
			resultsList.setVisibility(View.VISIBLE);
			searchField.setVisibility(View.VISIBLE);
			showPlaces(places);
			TibbrUtils.setListViewHeightToContent(resultsList);
			
			// A new click listener is installed after each search completes, replacing the
			// previous one.
			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

					map.clear(); //Remove existing markers					
					selectedIndex = position;
					// Row 0 returns the marker to the GPS fix; the selection changes only if the
					// geocoded address is non-empty.
					if(position == 0) {
					 currentLatLng = new LatLng(currentLatitude, currentLongitude);
					 CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(currentLatLng, 16); /* Move the camera and zoom */
				     map.moveCamera(loc);
				   
				     marker = map.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew)));
				    
				      if(currentAddress != null && currentAddress.toString().length() > 0) {
				    	  selectedAddress = currentAddress;
				    	  selectedLatitude = currentLatitude;
				    	  selectedLongitude = currentLongitude;
				      }		  					
					} else {
						 NearbyPlace nearbyPlace = (NearbyPlace) parent.getAdapter().getItem(position);
				         final String latitude = nearbyPlace.latitude;
				         final String longitude = nearbyPlace.longitude;
				    
				       	 // Coordinates come from NearbyPlace as strings and are parsed here; a
				       	 // non-numeric value throws out of the click handler before the map moves.
				       	 final double triggerLat = Double.parseDouble(latitude);
				         final double triggerLong = Double.parseDouble(longitude);
				        	        
				       	 currentLatLng = new LatLng(triggerLat, triggerLong);
				       	 CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(currentLatLng, 16); /* Move the camera and zoom */
				       	 map.moveCamera(loc);
				       	marker = map.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew)));
				       	 
				       	 vicinity = nearbyPlace.vicinity;
				       	 placeName =  nearbyPlace.name;
						
				        //Keep the checkin location for the broadcast sent when the OK button is clicked
				         if(vicinity != null && vicinity.toString().length() > 0){
				        	selectedAddress = vicinity;
				         	selectedLatitude = triggerLat;
				         	selectedLongitude = triggerLong;
					     }
				          else {
				        	selectedAddress = placeName;
				        	selectedLatitude = triggerLat;
				        	selectedLongitude = triggerLong;
				          }
					}
					// Redraws the rows so the icon moves to the new selectedIndex.
					adapter.notifyDataSetChanged();
				}
			});
		}
	
	}
	
	/**
	 * Debounces the search field: the list filtering in onFinish runs only after typing pauses for
	 * the full countdown.
	 */
	public final class SearchDebounceTimer extends CountDownTimer {

		public SearchDebounceTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
		}

		@Override
		public final void onTick(long l) {
		
		}

		/* Filters the loaded places by the search text; the first entry (current location) is always kept */
		@Override
		public final void onFinish() {
			ArrayList<NearbyPlace> filteredPlaces = new ArrayList<NearbyPlace>();		
			
			// Matching is a case-insensitive substring test on the name or vicinity against the
			// field text at finish time. For example, "cafe" on [current, "Blue Cafe", "Bookstore"
			// at "Main St"] keeps [current, Blue Cafe].
			for (int i = 0; i < places.size(); i++) { 
				if(i == 0) {
					filteredPlaces.add(places.get(0));
				} else{
				if((places.get(i).name != null && places.get(i).name.toString().toLowerCase().contains(searchField.getText().toString().toLowerCase())) 
						|| (places.get(i).vicinity != null && places.get(i).vicinity.toString().toLowerCase().contains(searchField.getText().toString().toLowerCase()))) {	
					filteredPlaces.add(places.get(i));
				}
				}
			}
			// A size above one means at least one match beyond the pinned row; the first match is
			// auto-selected and shown at the closer zoom 18. Otherwise a toast appears and the
			// list is left unchanged.
			if(filteredPlaces.size() > 1){
				 currentLatLng = new LatLng(Double.parseDouble(filteredPlaces.get(1).latitude),Double.parseDouble(filteredPlaces.get(1).longitude));
				 // Only the vicinity is copied; if it is null or blank, OK closes without
				 // broadcasting.
				 selectedAddress = filteredPlaces.get(1).vicinity; 
		       	 selectedLatitude = Double.parseDouble(filteredPlaces.get(1).latitude);
		       	 selectedLongitude = Double.parseDouble(filteredPlaces.get(1).longitude);
		       	
				 CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(currentLatLng, 18);
			     map.moveCamera(loc); // Move the camera and zoom  			    
			     marker = map.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.checkinnew)));
			  
		       	showPlaces(filteredPlaces);
			} else {
				Toast toast = Toast.makeText(context, context.getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.checkinfragment);
  	  	viewHelper = new TibbrUtils(context);
  	  
  	    //Assign components to the layout
        okButton = (ImageView) findViewById(R.id.okiebuttonfrommapview);
        closeButton = (ImageView) findViewById(R.id.closebuttonfrommapview);
        resultsList = (ListView) findViewById(R.id.listViewforData);
        searchField = (EditText) findViewById(R.id.textviewForSearch);
        titleText = (TextView) findViewById(R.id.mytext);
        
    	titleIcon = this.getResources().getDrawable(
				R.drawable.checkin);
    	 
    	// setCompoundDrawables draws using the drawable's own bounds, so they are set explicitly
    	// to 18 by 21 pixels first.
    	titleIcon.setBounds(0, 0, 18, 21);
    	titleText.setCompoundDrawables(titleIcon, null, null, null);
    	
       
        blackScreenLayout = (LinearLayout) findViewById(R.id.blackscreenlayout);
        
        if(this.getIntent().getExtras() != null){
	        Bundle extras = this.getIntent().getExtras();
	        
	        if(extras != null){
	        	this.isPrivate = extras.getBoolean("isPrivate");
			}
        }
        
        	  
  	  	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
  	  	criteria = new Criteria();
  	  	criteria.setAccuracy(Criteria.ACCURACY_FINE);  
  	  	/* Get location updates from Location Manager */
  	  	 if(locationManager != null) {
  			   locationListener = new LocationUpdateListener();	
  			  // Updates are requested only when fine location permission is granted and an enabled
  			  // provider matches the criteria; otherwise no fix arrives and no listener-driven
  			  // search starts.
  			  if(PermissionHelper.isGranted(this, "android.permission.ACCESS_FINE_LOCATION")) {
  				String provider = locationManager.getBestProvider(criteria, true);
  				if(provider != null) {
  					// The provider reports at most every 5000 ms and only after a movement of at
  					// least 1 metre.
  					locationManager.requestLocationUpdates(provider, 5000, 1, locationListener);
  				}
  			    }
  			}  
        com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (map == null) {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            
        }
        searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public final void afterTextChanged(Editable s) {				
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Only text longer than three characters triggers filtering. Each further
				// keystroke clears the markers and restarts the 3000 ms timer, so typing "cafe"
				// then "cafes" quickly filters once, after the final keystroke. Non-empty texts of
				// one to three characters change nothing.
				if(searchField.getText().toString().length() > 3) {
					if(map != null) {
					 /* Remove existing markers */
		          		 map.clear();
					}
					isSearching = true;
					if(debounceTimer != null) {
						debounceTimer.cancel();
					}
					debounceTimer = new SearchDebounceTimer(debounceDelayMs, tickIntervalMs);
					debounceTimer.start();
				} else if(s.length() == 0){					
					if(debounceTimer != null) {
						debounceTimer.cancel();
					}
					isSearching = false;
					selectedAddress = currentAddress;
					selectedLatitude = currentLatitude;
					selectedLongitude = currentLongitude;
					new PlacesSearchTask().execute();
				}
			}
        });
		
		okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
               
                // The broadcast is sent only for a non-blank address; the activity closes either
                // way.
                if(selectedAddress != null && selectedAddress.toString().trim().length() >0){
				
                	sendBroadcast(CheckinFragment.this,selectedAddress,selectedLatitude,selectedLongitude);
                }
              	finish();

            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                
                finish();
            }
        });
        
        try {
            MapsInitializer.initialize( this );
        } catch ( GooglePlayServicesNotAvailableException ex ) {
            ex.printStackTrace();
        }
        
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE); 
        // Keeps the soft keyboard hidden when the activity opens, even though the search field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
    }

    @Override
	protected void onDestroy() {
		// Stops location updates before destruction so the listener, which touches the map and
		// views, is not called afterwards.
		if(locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
		System.runFinalization();
		System.gc();
	}
	
	/**
     * Sends the broadcast for the check in location that has been selected by the user
	 */
	private void sendBroadcast(Context context, String userLocation, double latitude, double longitude){
		// Carries the chosen address text and coordinates under the extras "userLocation",
		// "latitude" and "longitude".
		Intent intent = new Intent("com.tibco.tibbr.android.GETLOCATIONADDRESS");
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("userLocation", userLocation);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		context.sendBroadcast(intent);
	}
	
}

package com.tibco.tibbr.android.controllers.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.PresenceUpdateTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton serving several location requests selected by an action string. It is its own callback
 * for locationClient and its own request delegate, so certificate failures from the tasks it
 * starts come back to onRequestFailed.
 */
public final class LocationHelper implements com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks, com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener,
		IRequestDelegate {
	/**
	 * This variable holds the object of LocationHelper.
	 */
	private static LocationHelper sharedInstance = null;

	/**
	 * This variable holds the value of Latitude Double.
	 */
	public double latitude = 0;

	/**
	 * This variable holds the value of Longitude Double.
	 */
	public double longitude = 0;

	/**
	 * This variable holds the context of current activity.
	 */
	Context context = null;

	/**
	 * This variable get the instance of the tibbrUtils Class.
	 */
	TibbrUtils serverUtils;

	/**
	 * The minimum time between location updates, in milliseconds
	 */
	private final long minTimeMs = 1000;

	/**
	 * The minimum distance to change Updates in meters
	 */
	private final long minDistanceM = 5000;

	/**
	 * This variable holds the value of Location Manager for getting location
	 * updates.
	 */
	private LocationManager locationManager;

	/**
	 * This variable represnet a flag to check whether gps location manager is
	 * enabled or not.
	 */
	Boolean gpsEnabled;

	/**
	 * This variable represnet the auto-checking listener.
	 */
	private AutoCheckLocationListener autoCheckListener;

	/**
	 * This variable represnet the people listener.
	 */
	private PeopleLocationListener peopleListener;

	/**
	 * This variable represnet the location client for location updates.
	 */
	private com.google.android.gms.location.LocationClient locationClient;

	/**
	 * This variable represnet the string for the text entered by user.
	 */
	private String enteredText;

	/**
	 * This variable represnet a text view for the location.
	 */
	private TextView locationView;

	/**
	 * This variable represnet an action in form of string.
	 */
	private String action;

	/**
	 * @return the shared class instance
	 */
	public static LocationHelper getInstance(Context paramContext) {

		// Not synchronized. The context of the first call is kept for the life of the process and
		// later contexts are ignored, so all dialogs and broadcasts use that first context.
		if (sharedInstance == null) {
			sharedInstance = new LocationHelper(paramContext);
		}
		return sharedInstance;
	}

	/**
	 * Constructor is private to ensure singleton always.
	 */
	private LocationHelper(Context paramContext) {
		context = paramContext;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The helper is passed for both listener parameters because it implements both callback
		// interfaces declared on the class.
		locationClient = new com.google.android.gms.location.LocationClient(context, this,
				this);
	}

	/**
	 * This method makes request to get the location for the location updates
	 * API.
	 * 
	 * @param status
	 */
	private void requestLocation(boolean status) {
		// status becomes cacheEnabled: false from the connected callback for a fresh lookup, true
		// when retrying from the error dialog. The fields are read at call time, so they must
		// already hold the coordinates to resolve.
		ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(context,
				locationView);
		geocodeTask.cacheEnabled = status;
		geocodeTask.delegate = this;
		geocodeTask.execute(Double.valueOf(latitude),
				Double.valueOf(longitude));
	}

	/**
	 * This function implement method called when location client is connected.
	 */
	@Override
	public final void onConnected(Bundle connectionHint) {
		Log.d("Show Location", "Service Connected");

		// startAction must set action before this callback runs, because a null action throws
		// here. Comparison ignores case, and the listener-based actions have no branch here, so
		// they do nothing.
		if (action.equalsIgnoreCase("getMessagePostLocation")) {
			Location location = locationClient.getLastLocation();
			// A null Location leaves latitude and longitude at their previous values (0 before any
			// fix) and sends nothing, but the client is still stopped below.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// With no view set via setLocationView there is nowhere to show the address, so
				// the reverse geocode is skipped.
				if (locationView != null) {
					requestLocation(false);
				}
			}
			// Stopped whether or not a location arrived, so each startAction yields at most one
			// reading.
			stopMessageLocation();
		} else if (action.equalsIgnoreCase("currentLocationLatLong")) {
			Location location = locationClient.getLastLocation();
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// The fields are written before the broadcast so receivers reading latitude and
				// longitude from the shared instance see the new fix.
				Intent intent = new Intent();
				intent.setAction("com.tibco.tibbr.android.controllers.NearYouScreen.GETCURRENTLOCATION");
				context.sendBroadcast(intent);
			}
			stopCurrentLocation();
		} else if (action.equalsIgnoreCase("getSubjectNearLocation")) {
			Location location = locationClient.getLastLocation();
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				Intent intent = new Intent();
				intent.setAction("com.tibco.tibbr.android.controllers.SubjectNearYouScreen.GETSUBJECTLOCATION");
				context.sendBroadcast(intent);
			}
			stopSubjectLocation();
		}
	}

	/**
	 * This function implement method called when location client is
	 * disconnected.
	 */
	@Override
	public final void onDisconnected() {
		// Display the connection status
		Log.d("Show Location", "Service Disonnected");
	}

	/**
	 * This function is call to start the action either suppose to run for
	 * maintain location even when does not the location even if it creates
	 * battery drained or single call and async task cancel it.
	 * 
	 * @param paramAction
	 *            which is tag to perform location updates.
	 */
	public final void startAction(String paramAction) {
		// Stored before dispatch because the connected callback branches on it later. A later call
		// overwrites it, so only the latest action is served when the connection completes.
		action = paramAction;

		if (action.equalsIgnoreCase("getMessagePostLocation")) {
			locationClient.connect();
		} else if (action
				.equalsIgnoreCase("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES")) {
			// The provider is fixed here: GPS if it is enabled at this moment, otherwise network.
			// It is not re-evaluated if GPS is switched on later.
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// A listener already registered is reused, so a repeated start replaces its request
			// instead of leaving it registered where no stop can remove it.
			if (autoCheckListener == null) {
				autoCheckListener = new AutoCheckLocationListener();
			}
			// Without fine location permission no updates are requested, and the listener is
			// not registered.
			if (PermissionHelper.isGranted(context,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (gpsEnabled) {
					// Updates come at most every 1000 ms and only after about 5000 m of movement.
					// minDistanceM is widened from long to float.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, minTimeMs,
							minDistanceM, autoCheckListener);
				} else {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, minTimeMs,
							minDistanceM, autoCheckListener);
				}
			}
		} else if (action.equalsIgnoreCase("getPeopleNearLocation")) {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (peopleListener == null) {
				peopleListener = new PeopleLocationListener();
			}
			// This branch does not check permission. Any exception from the request is printed and
			// swallowed, and no updates are registered.
			try {
				if (gpsEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, minTimeMs,
							minDistanceM, peopleListener);
				} else {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, minTimeMs,
							minDistanceM, peopleListener);
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getSubjectNearLocation")) {
			locationClient.connect();
		} else if (action.equalsIgnoreCase("currentLocationLatLong")) {
			locationClient.connect();
		}
	}

	/**
	 * This function is call to stop location updates and remove listener from
	 * the listener list.
	 */
	public final void stopLocationUpdates() {

		// The people listener is removed too, as nothing else stops it. After the auto-check
		// listener is nulled, a repeat call passes null, and the resulting exception is printed
		// and swallowed.
		try {
			if (peopleListener != null) {
				locationManager.removeUpdates(peopleListener);
				peopleListener = null;
			}
			locationManager.removeUpdates(autoCheckListener);
			autoCheckListener = null;
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * This function is call to stop location updates For Current Location.
	 */
	public final void stopCurrentLocation() {

		// Same call as stopSubjectLocation and stopMessageLocation. Exceptions are printed and
		// swallowed, so a stop never throws to the caller.
		try {
			locationClient.disconnect();
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * This function is call to stop location updates For subject Near By.
	 */
	public final void stopSubjectLocation() {

		try {
			locationClient.disconnect();
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * This function is call to stop location updates For Message Post Location.
	 */
	public final void stopMessageLocation() {

		try {
			locationClient.disconnect();
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * This function implement method called when the connection of the
	 * location client fails.
	 */
	@Override
	public final void onConnectionFailed(
			com.google.android.gms.common.ConnectionResult connectionResult) {
		Log.d("Show Location", (connectionResult.getErrorCode() != 0
				&& connectionResult.getResolution() != null)
				+ "|-- -- has resolution");
		Log.d("Show Location", connectionResult.getErrorCode() + "|-- -- has error code");
	}

	/**
	 * This class represents the location listener class the callback of which
	 * will provide the location updates.
	 */
	private final class PeopleLocationListener implements LocationListener {

		/**
		 * @see android.location.LocationListener#onLocationChanged(android.location
		 *      .Location)
		 */
		public final void onLocationChanged(final Location location) {

			// Each fix overwrites the shared fields before the broadcast, so receivers must read
			// them before a later fix replaces them.
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			Intent intent = new Intent();
			intent.setAction("com.tibco.tibbr.android.controllers.PeopleNearYouScreen.GETPEOPLELOCATION");
			context.sendBroadcast(intent);

		}

		/**
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String,
		 *      int, android.os.Bundle)
		 */
		public final void onStatusChanged(final String provider,
				final int status, final Bundle extras) {

		}

		/**
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		public final void onProviderEnabled(final String provider) {
			// this function is deliberately kept blank.
		}

		/**
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		public final void onProviderDisabled(final String provider) {
			// this function is deliberately kept blank.
		}

	}

	/**
	 * This class represents the location listener class the callback of which
	 * will provide the location updates.
	 */
	private final class AutoCheckLocationListener implements LocationListener {

		/**
		 * @see android.location.LocationListener#onLocationChanged(android.location
		 *      .Location)
		 */
		public final void onLocationChanged(final Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			serverUtils = new TibbrUtils(context);
			Intent intent = new Intent();
			intent.setAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
			context.sendBroadcast(intent);

			// Cache is off so that every fix is sent. With the helper as delegate, a certificate
			// failure on this request can raise the GPS dialog through onRequestFailed.
			PresenceUpdateTask presenceTask = new PresenceUpdateTask(context);
			presenceTask.useCache = false;
			presenceTask.delegate = LocationHelper.this;
			String presenceUrl = TibbrUtils.buildFullUrl(ApiUrls
					.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));

			java.util.List<NameValuePair> presenceNameValues = new ArrayList<NameValuePair>();

			if (!AppConstants.isOfflineMode) {
				presenceNameValues.add(new BasicNameValuePair(
						"[user[geo_location[longitude]]", String
								.valueOf(longitude)));
				presenceNameValues.add(new BasicNameValuePair(
						"[user[geo_location[latitude]]", String
								.valueOf(latitude)));
			} else {
				presenceNameValues.add(new BasicNameValuePair(
						"[user[geo_location[longitude]]", "72.843432"));
				presenceNameValues.add(new BasicNameValuePair(
						"[user[geo_location[latitude]]", "19.4708"));
			}

			presenceTask.execute(presenceUrl, presenceNameValues);
		}

		/**
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String,
		 *      int, android.os.Bundle)
		 */
		public final void onStatusChanged(final String provider,
				final int status, final Bundle extras) {

		}

		/**
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		public final void onProviderEnabled(final String provider) {
		}

		/**
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		public final void onProviderDisabled(final String provider) {
		}

	}

	/**
	 * This function is responsible to send location data to the location view.
	 * 
	 * @param paramLocationView
	 */
	public final void setLocationView(TextView paramLocationView) {
		// A null view is ignored and the previous one is kept. The text shown at this moment is
		// captured trimmed, e.g. "  abc  " becomes "abc".
		if (paramLocationView != null) {
			locationView = paramLocationView;
			enteredText = locationView.getText().toString().trim();
		}
	}

	/**
	 * This method handles messages of location services to be displayed on the
	 * UI.
	 */
	private Handler handler = new Handler() {

		// The no-argument Handler constructor binds this handler to the looper of the thread that
		// first calls getInstance, so that thread must have a Looper. Routing through it lets
		// onRequestFailed raise dialogs on that thread. Other what values are ignored.
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == gpsMessageCode) {
				showErrorDialog(gpsMessageCode);
			} else if (msg.what == networkMessageCode) {
				showErrorDialog(networkMessageCode);
			}
		}
	};

	/**
	 * This method handles the error response of a particular requirement. for
	 * eg: headers and location update api.
	 * 
	 * @param messageCode
	 */
	public final void showErrorDialog(final int messageCode) {
		// The dialog needs a context that can host windows. Failures from show(), such as with a
		// non-activity context, are printed and swallowed.
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog is not cancelable, so the user must pick yes or no.
			builder.setCancelable(false);
			builder.setTitle(context
					.getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(context
					.getString(R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							// Yes retries with the cache enabled: code 101 resends the presence
							// update, and code 102 repeats the reverse geocode with the stored
							// coordinates.
							if (messageCode == gpsMessageCode) {
								PresenceUpdateTask presenceTask = new PresenceUpdateTask(
										context);
								presenceTask.useCache = true;
								presenceTask.delegate = LocationHelper.this;

								List<NameValuePair> presenceNameValues = new ArrayList<NameValuePair>();
								String presenceUrl = TibbrUtils
										.buildFullUrl(ApiUrls
												.buildLoggedInUserUrl(AppSettings
														.getLoggedInUserId()));

								if (!AppConstants.isOfflineMode) {
									presenceNameValues
											.add(new BasicNameValuePair(
													"[user[geo_location[longitude]]",
													String.valueOf(longitude)));
									presenceNameValues
											.add(new BasicNameValuePair(
													"[user[geo_location[latitude]]",
													String.valueOf(latitude)));
								} else {
									presenceNameValues.add(new BasicNameValuePair(
											"[user[geo_location[longitude]]",
											"72.843432"));
									presenceNameValues.add(new BasicNameValuePair(
											"[user[geo_location[latitude]]",
											"19.4708"));
								}

								presenceTask.execute(presenceUrl,
										presenceNameValues);

							} else if (messageCode == networkMessageCode) {
								requestLocation(true);
							}

							dialog.dismiss();
						}
					});
			builder.setNegativeButton(context
					.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							// No logs the user out instead of retrying.
							TibbrUtils.logout(context);
							dialog.dismiss();
						}

					});
			builder.show();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * This variable represents the message code action for messaging GPS.
	 */
	private int gpsMessageCode = 101;

	/**
	 * This variable represents the message code action for messaging Network.
	 */
	private int networkMessageCode = 102;

	/**
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object,
	 *      com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFailed(final Object error,
			final IURLRequest request) {

		// Only an Exception is handled; the geocode task also reports plain error strings, which
		// are ignored here.
		if (error instanceof Exception && request != null) {
			Exception exception = (Exception) error;

			// Only certificate failures are handled, matched by case-sensitive substrings of the
			// message and of the request name. Everything else is ignored.
			if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag() != null
					&& request.getRequestTag().contains("AutoChecking")) {
				handler.sendEmptyMessage(gpsMessageCode);
			} else if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag() != null
					&& request.getRequestTag().contains("googlereversegeocoder")) {
				handler.sendEmptyMessage(networkMessageCode);
			}

		}

	}

	/**
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFinished(final IURLRequest request) {

	}

}

/*
 * Runs location updates for automatic check-in as a bound service, handing the work to the shared
 * LocationHelper instance. onCreate sets isRunning, fetches the helper and starts updates if
 * geolocation is allowed; onDestroy clears the flag and stops updates. Bound clients use the stub
 * to start updates again or stop them.
 */
package com.tibco.tibbr.android.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.utilities.AppSettings;

public class AutoCheckInService extends Service{

	public static boolean isRunning = false;
	private Context context = this;
	/**
	 * Both stub methods use checkIn, which onCreate sets; Android creates a service before binding
	 * to it, so the helper is ready when these are called.
	 */
	private final IAutoCheckInService.AutoCheckInStub callbackStub = new IAutoCheckInService.AutoCheckInStub() {

		@Override
		public void checkIn() {
			checkIn.stopLocationUpdates();
		}

		@Override
		public void enableAutoCheckIn() {
			startLocationUpdates();
		}
	};
	LocationHelper checkIn;

	public final void startLocationUpdates() {
		checkIn.startAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return callbackStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		checkIn = LocationHelper.getInstance(context);
		if(AppSettings.isAllowedGeoLocation()){
			try {
				startLocationUpdates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		
		checkIn.stopLocationUpdates();
	}




}

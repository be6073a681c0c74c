/*
 * Handles a dialog button that turns geolocation on, starts auto check-in, broadcasts the
 * location-update action and starts the connection service when AppSettings reports offline.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class TabletMainActivityEnableAutoCheckInListener implements
DialogInterface.OnClickListener {
final TabletMainActivity activity;

TabletMainActivityEnableAutoCheckInListener(TabletMainActivity tabletmainactivity) {
	activity = tabletmainactivity;
}

public void onClick(DialogInterface dialoginterface, int i) {
	Context context = activity.context;
	AppSettings.setAllowedGeoLocation(true);
	
	// Each step sits in its own try block, so an exception in auto check-in or in the broadcast is
	// printed and the later steps, ending with startLocationTracking, still run.
	try {
		TabletMainActivity.startAutoCheckIn(activity);
	} catch (Exception exception) {
		exception.printStackTrace();
	}
	try {
		activity.locationHelper.sendBroadcastAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		Context context1 = activity.context;
		if(!AppSettings.isOnline()){
			try {
				activity.startService(activity.connectionServiceIntent);
			} catch (Exception exception2) {
			}
		}
	} catch (Exception exception1) {
		exception1.printStackTrace();
	}
	activity.startLocationTracking();
}
}

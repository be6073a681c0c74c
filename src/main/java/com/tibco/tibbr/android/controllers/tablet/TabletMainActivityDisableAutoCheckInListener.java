/*
 * Handles a dialog button that turns geolocation off. The setting is written to AppSettings first,
 * so startLocationTracking runs with it already off, and then the dialog is dismissed.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class TabletMainActivityDisableAutoCheckInListener implements
DialogInterface.OnClickListener {
final TabletMainActivity activity;

TabletMainActivityDisableAutoCheckInListener(TabletMainActivity tabletmainactivity) {
	activity = tabletmainactivity;
}

public void onClick(DialogInterface dialoginterface, int i) {
	Context context = activity.context;
	AppSettings.setAllowedGeoLocation(false);
	activity.startLocationTracking();
	dialoginterface.dismiss();
}
}

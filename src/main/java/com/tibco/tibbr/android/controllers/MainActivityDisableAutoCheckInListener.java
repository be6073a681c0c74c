/*
 * Dialog button handler that stores geolocation as not allowed, asks the activity to restart its
 * location updates, and then closes the dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class MainActivityDisableAutoCheckInListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        Context context = activity.context;
        // The setting is written through the static AppSettings call, not through the activity.
        AppSettings.setAllowedGeoLocation(false);
        activity.restartLocationUpdates();
        dialog.dismiss();
    }

    MainActivityDisableAutoCheckInListener(MainActivity mainactivity)
    {
        super();
        activity = mainactivity;
    }

    final MainActivity activity;
}

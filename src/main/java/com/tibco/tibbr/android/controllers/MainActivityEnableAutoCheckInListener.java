/*
 * Turns automatic location check-ins on from a dialog. It stores geolocation as allowed, asks the
 * activity to log in again, switches the location helper to the auto check-in update type, starts
 * the connection service when offline, and restarts location updates. Re-login and the update-type
 * switch sit in separate try blocks, so a failure in either is printed or logged and the later
 * steps still run.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;

final class MainActivityEnableAutoCheckInListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        Context context = activity.context;
        AppSettings.setAllowedGeoLocation(true);
        try
        {
            activity.reLoginALAction();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            activity.locationHelper.setUpdateType("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
            Context context1 = activity.context;
            if(!AppSettings.isOnline())
                try
                {
                    // The inner catch keeps a failed service start from reaching the outer
                    // handler, so it is logged once.
                    activity.startService(activity.connectionServiceIntent);
                }
                catch(Exception e)
                {
                    AppLogger.logError("MainActivity:setAutoCheckInOnFromLocationPage Exception ", e);
                }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            AppLogger.logError("MainActivity:setAutoCheckInOnFromLocationPage Exception ", e);
        }
        // Always reached, since every exception above is caught.
        activity.restartLocationUpdates();
    }

    MainActivityEnableAutoCheckInListener(MainActivity mainactivity)
    {
        super();
        activity = mainactivity;
    }

    final MainActivity activity;
}

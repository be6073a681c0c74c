/*
 * Dialog button handler that calls the activity's logout and then dismisses the dialog, in that
 * order, regardless of which button index is reported.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MainActivitySecondLogoutListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        activity.logout();
        dialog.dismiss();
    }

    MainActivitySecondLogoutListener(MainActivity mainactivity)
    {
        super();
        activity = mainactivity;
    }

    final MainActivity activity;
}

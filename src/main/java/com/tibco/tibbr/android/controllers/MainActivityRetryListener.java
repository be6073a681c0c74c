/*
 * Retry button handler that reruns one activity action, chosen by the code given at construction,
 * and then closes the dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MainActivityRetryListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Codes 55 to 58 each map to one action; any other code, for example 60, runs nothing and
        // only dismisses.
        if(action == 55)
            activity.showMessageViewLoader();
        else
        if(action == 56)
            activity.showLogsScreenDirect(true);
        else
        if(action == 57)
            activity.setAutoLocationCheckinsOn();
        else
        if(action == 58)
            activity.setAutoLocationCheckinsHomePageOn();
        dialog.dismiss();
    }

    MainActivityRetryListener(MainActivity mainactivity, int i)
    {
        super();
        activity = mainactivity;
        action = i;
    }

    final MainActivity activity;
    final int action;
}

/*
 * Dialog button handler whose only effect is to close the dialog it was pressed in, whatever
 * button index is passed.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MainActivityDismissListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.dismiss();
    }

    MainActivityDismissListener(MainActivity mainactivity)
    {
        super();
        activity = mainactivity;
    }

    final MainActivity activity;
}

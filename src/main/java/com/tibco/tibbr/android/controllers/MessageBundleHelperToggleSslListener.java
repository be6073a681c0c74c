/*
 * Starts the helper's toggle task with the opposite of the current certificate-validation setting,
 * then dismisses the dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class MessageBundleHelperToggleSslListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        Context context = helper.context;
        // When validation is currently on, the task receives false; otherwise it receives true.
        // The argument is always the negation of the current setting.
        if(AppSettings.isValidateSslCert())
            (helper.new ToggleTask((byte)0)).execute(new Boolean[] {
                Boolean.valueOf(false)
            });
        else
            (helper.new ToggleTask((byte)0)).execute(new Boolean[] {
                Boolean.valueOf(true)
            });
        dialog.dismiss();
    }

    MessageBundleHelperToggleSslListener(MessageBundleHelper messagebundlehelper)
    {
        super();
        helper = messagebundlehelper;
    }

    final MessageBundleHelper helper;
}

/*
 * Dialog button handler that hands the helper's context to the shared logout utility and then
 * dismisses the dialog. A throw from logout leaves the dialog open.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class MessageBundleHelperLogoutListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        TibbrUtils.logout(helper.context);
        dialog.dismiss();
    }

    MessageBundleHelperLogoutListener(MessageBundleHelper messagebundlehelper)
    {
        super();
        helper = messagebundlehelper;
    }

    final MessageBundleHelper helper;
}

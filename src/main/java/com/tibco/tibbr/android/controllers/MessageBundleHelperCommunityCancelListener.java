/*
 * Dialog button handler that only dismisses the dialog passed to onClick; it calls nothing on the
 * helper and ignores the button index.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MessageBundleHelperCommunityCancelListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.dismiss();
    }

    MessageBundleHelperCommunityCancelListener(MessageBundleHelper messagebundlehelper)
    {
        super();
        helper = messagebundlehelper;
    }

    final MessageBundleHelper helper;
}

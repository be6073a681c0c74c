/*
 * Dialog button handler that asks the helper to mark as read, passing false. It does not call
 * dismiss on the dialog itself.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MessageBundleHelperMarkAsReadListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        helper.markAsRead(false);
    }

    MessageBundleHelperMarkAsReadListener(MessageBundleHelper messagebundlehelper)
    {
        super();
        helper = messagebundlehelper;
    }

    final MessageBundleHelper helper;
}

/*
 * View click handler that closes the dialog handed in at construction. The clicked view is
 * ignored, so any view wired to this listener closes that same dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Dialog;
import android.view.View;

final class MessageBundleHelperCloseDialogClickListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View v)
    {
        dialog.dismiss();
    }

    MessageBundleHelperCloseDialogClickListener(MessageBundleHelper messagebundlehelper, Dialog dialog1)
    {
        super();
        helper = messagebundlehelper;
        dialog = dialog1;
    }

    final MessageBundleHelper helper;
    final Dialog dialog;
}

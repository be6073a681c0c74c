/*
 * Dialog button handler whose only action is to dismiss the dialog in which its button was
 * clicked.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {

    final EventMessageBundleHelper helper;

    CloseDialogListener(EventMessageBundleHelper helper) {
        this.helper = helper;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

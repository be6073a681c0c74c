/*
 * Dialog button handler that closes the dialog it belongs to by dismissing it when the button is
 * clicked.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    final EventMessageBundleHelper helper;

    CancelDialogListener(EventMessageBundleHelper helper) {
        this.helper = helper;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Dialog button handler that does nothing on click except dismiss the dialog it was pressed in.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    final EventMessageBundleHelper helper;

    DismissDialogListener(EventMessageBundleHelper helper) {
        this.helper = helper;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

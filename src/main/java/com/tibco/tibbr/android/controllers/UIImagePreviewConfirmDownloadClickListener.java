/*
 * Handles the confirm button of a download dialog. It starts a LoadTask on the owning
 * UIImagePreview with a flag taken from the SSL setting, then closes the dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class UIImagePreviewConfirmDownloadClickListener
implements DialogInterface.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewConfirmDownloadClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Context context = this.preview.context;
        // LoadTask gets false when SSL certificate validation is on and true when it is off.
        if (AppSettings.isValidateSslCert()) {
            this.preview.new LoadTask((byte) 0).execute(new Boolean[] { (Boolean)false });
        } else {
            this.preview.new LoadTask((byte) 0).execute(new Boolean[] { (Boolean)true });
        }
        // The dialog is closed right after the task is started.
        dialogInterface.dismiss();
    }
}

/*
 * Handles a dialog button by logging out through TibbrUtils with the preview's context and then
 * dismissing the dialog. The pressed button (which) is ignored.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class UIImagePreviewLogoutClickListener
implements DialogInterface.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewLogoutClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The user is logged out before the dialog is closed.
        TibbrUtils.logout(this.preview.context);
        dialogInterface.dismiss();
    }
}

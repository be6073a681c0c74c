/*
 * Dialog button listener for UIImagePreview whose onClick only dismisses the dialog it was pressed
 * in, whichever button was pressed.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class UIImagePreviewCancelDownloadClickListener
implements DialogInterface.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewCancelDownloadClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}

package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Only closes the dialog, so the button it backs does nothing else.
 */
final class UIImagePreview$10
implements DialogInterface.OnClickListener {
    final /* synthetic */ UIImagePreview preview;

    UIImagePreview$10(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}

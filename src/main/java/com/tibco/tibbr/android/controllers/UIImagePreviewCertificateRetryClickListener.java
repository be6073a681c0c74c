/*
 * Dialog button listener that acts on an option code fixed when it is built, then dismisses the
 * dialog in every case.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class UIImagePreviewCertificateRetryClickListener
implements DialogInterface.OnClickListener {
    /**
     * Set by the constructor. 101 and 1001 both call UIImagePreview.access$2900 with true, 878776
     * runs a new LoadTask with true, and any other value only dismisses.
     */
    final int option;
    final UIImagePreview preview;

    UIImagePreviewCertificateRetryClickListener(UIImagePreview preview, int option) {
        this.preview = preview;
        this.option = option;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.option == 101) {
            UIImagePreview.access$2900(this.preview, true);
        } else if (this.option == 1001) {
            UIImagePreview.access$2900(this.preview, true);
        } else if (this.option == 878776) {
            Boolean[] params = new Boolean[]{true};
            this.preview.new LoadTask((byte) 0).execute(params);
        }
        dialogInterface.dismiss();
    }
}

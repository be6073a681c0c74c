package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Runs on a dialog button click and acts on the option code it was built with, then closes the
 * dialog.
 */
final class UIImagePreview$19
implements DialogInterface.OnClickListener {
    final /* synthetic */ int val$option;
    final /* synthetic */ UIImagePreview this$0;

    UIImagePreview$19(UIImagePreview preview, int option) {
        this.this$0 = preview;
        this.val$option = option;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Options 101 and 1001 do the same thing. Any code other than these three only closes the
        // dialog.
        if (this.val$option == 101) {
            UIImagePreview.access$2900(this.this$0, true);
        } else if (this.val$option == 1001) {
            UIImagePreview.access$2900(this.this$0, true);
        } else if (this.val$option == 878776) {
            // Option 878776 starts a new LoadTask with true as its only parameter.
            Boolean[] params = new Boolean[]{true};
            this.this$0.new LoadTask((byte) 0).execute(params);
        }
        dialogInterface.dismiss();
    }
}

/*
 * Dialog click listener that closes its dialog when one of the dialog's buttons is pressed.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolderCancelListener implements DialogInterface.OnClickListener {
    final AnswerTabletMessageViewHolder holder;
    
    AnswerTabletMessageViewHolderCancelListener(final AnswerTabletMessageViewHolder holder) {
        this.holder = holder;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Runs for any button index n, so every button wired to this listener just dismisses the
        // dialog.
        dialogInterface.dismiss();
    }
}

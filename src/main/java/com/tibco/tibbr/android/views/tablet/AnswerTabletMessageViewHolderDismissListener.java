/*
 * Dialog click listener, built with an AnswerTabletMessageViewHolder, whose click only dismisses
 * the dialog.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolderDismissListener implements DialogInterface.OnClickListener {
    final AnswerTabletMessageViewHolder holder;
    
    AnswerTabletMessageViewHolderDismissListener(final AnswerTabletMessageViewHolder holder) {
        this.holder = holder;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The dialog closes whichever button index n arrived, and nothing else runs.
        dialogInterface.dismiss();
    }
}

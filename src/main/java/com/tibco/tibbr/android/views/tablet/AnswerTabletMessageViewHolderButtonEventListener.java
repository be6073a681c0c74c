/*
 * Dialog click listener that hands every button press on to the AnswerTabletMessageViewHolder it
 * was built with.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolderButtonEventListener implements DialogInterface.OnClickListener {
    final AnswerTabletMessageViewHolder holder;
    
    AnswerTabletMessageViewHolderButtonEventListener(final AnswerTabletMessageViewHolder holder) {
        this.holder = holder;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The dialog and the button index n are ignored, and the argument passed is always false.
        this.holder.handleButtonEvent(false);
    }
}

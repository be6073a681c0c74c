package com.tibco.tibbr.android.views;

import android.app.Dialog;
import android.view.View;

/**
 * The Class MessageViewHolderDialogCloseClickListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Dismisses the given dialog on click.</p>
 */
final class MessageViewHolderDialogCloseClickListener implements View.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /** The dialog. */
    final Dialog dialog;

    /**
     * Instantiates a new message view holder dialog close click listener.
     *
     * @param holder the holder
     * @param dialog the dialog
     */
    MessageViewHolderDialogCloseClickListener(MessageViewHolder holder, Dialog dialog) {
        this.holder = holder;
        this.dialog = dialog;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        // Dismisses the dialog given at construction, not one taken from the click, so it must be
        // the dialog that owns this view.
        dialog.dismiss();
    }
}

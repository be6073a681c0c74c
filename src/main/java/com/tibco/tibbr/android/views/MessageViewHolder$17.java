package com.tibco.tibbr.android.views;

import android.app.Dialog;
import android.view.View;

/**
 * The Class MessageViewHolder$17.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Dismisses the given dialog on click.</p>
 */
final class MessageViewHolder$17 implements View.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /** The dialog. */
    final Dialog dialog;

    /**
     * Instantiates a new message view holder$17.
     *
     * @param holder the holder
     * @param dialog the dialog
     */
    MessageViewHolder$17(MessageViewHolder holder, Dialog dialog) {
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

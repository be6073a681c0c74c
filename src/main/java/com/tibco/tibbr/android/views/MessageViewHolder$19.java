package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolder$19.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Dismisses the dialog.</p>
 */
final class MessageViewHolder$19 implements DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder$19.
     *
     * @param holder the holder
     */
    MessageViewHolder$19(MessageViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                        int which) {
        // Only closes the dialog, and the pending action is not retried.
        dialog.dismiss();
    }

}

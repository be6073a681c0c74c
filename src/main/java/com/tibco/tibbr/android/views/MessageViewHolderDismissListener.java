package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolderDismissListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Dismisses the dialog.</p>
 */
final class MessageViewHolderDismissListener implements DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder dismiss listener.
     *
     * @param holder the holder
     */
    MessageViewHolderDismissListener(MessageViewHolder holder) {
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

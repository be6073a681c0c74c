package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolderEditListener.
 *
 * <p><b>Description:</b></p>
 *
 * <p>Runs the holder's action on click of the dialog button.</p>
 */
final class MessageViewHolderEditListener implements
        DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder edit listener.
     *
     * @param holder the holder
     */
    MessageViewHolderEditListener(MessageViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                        int which) {
        // Starts the edit with false and does not dismiss the dialog itself.
        holder.editMessageUsingReplyTxt(false);
    }
}

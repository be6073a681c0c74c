package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolder$18.
 *
 * <p><b>Description:</b></p>
 *
 * <p>Runs the holder's action on click of the dialog button.</p>
 */
final class MessageViewHolder$18 implements
        DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder$18.
     *
     * @param holder the holder
     */
    MessageViewHolder$18(MessageViewHolder holder) {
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

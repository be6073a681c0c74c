package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolderCommunityDismissListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Dismisses the dialog.</p>
 */
final class MessageViewHolderCommunityDismissListener implements
        DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder community dismiss listener.
     *
     * @param holder the holder
     */
    MessageViewHolderCommunityDismissListener(MessageViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                        int which) {
        // Only closes the dialog. No action is taken and no holder state changes.
        dialog.dismiss();
    }

}

package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * The Class MessageViewHolderLogoutListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Logs the user out and dismisses the dialog.</p>
 */
final class MessageViewHolderLogoutListener implements DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /**
     * Instantiates a new message view holder logout listener.
     *
     * @param holder the holder
     */
    MessageViewHolderLogoutListener(MessageViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                        int which) {
        // Logout runs before the dismiss and uses holder.context, so that context must still be
        // valid when the user clicks.
        TibbrUtils.logout(holder.context);
        dialog.dismiss();
    }

}

package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class MessageViewHolderCertificateRetryListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Runs again the action identified by the option, then dismisses the dialog.</p>
 */
final class MessageViewHolderCertificateRetryListener implements
        DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /** The option. */
    final int option;

    /**
     * Instantiates a new message view holder certificate retry listener.
     *
     * @param holder the holder
     * @param option the option
     */
    MessageViewHolderCertificateRetryListener(MessageViewHolder holder, int option) {
        this.holder = holder;
        this.option = option;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                              int which) {
        // Each known code reruns its action with true. Two codes share messageLiking and two share
        // respondUsingTxtBoxAdapter. An unmatched option only dismisses, and if two constants are
        // equal the first branch wins.
        if (option == holder.notifyCodeA) {
            holder.messageLiking(true);
        } else if (option == holder.notifyCodeB) {
            holder.messageLiking(true);
        } else if (option == holder.deleteFailedWhat) {
            holder.deleteConfirmationDailog(true);
        } else if (option == holder.likeFailedWhat) {
            holder.respondUsingTxtBoxAdapter(true);
        } else if (option == holder.notifyCodeE) {
            holder.respondUsingTxtBoxAdapter(true);
        } else if (option == holder.notifyCodeF) {
            holder.editMessageUsingReplyTxt(true);
        } else if (option == holder.notifyCodeG) {
            holder.toggleSubscription(true);
        }
        dialog.dismiss();
    }
}

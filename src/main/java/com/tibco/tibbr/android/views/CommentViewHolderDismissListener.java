package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * The Class CommentViewHolderDismissListener.
 *
 * <p><b>Description:</b></p>
 *
 * <p>Dismisses the dialog.</p>
 */
final class CommentViewHolderDismissListener implements DialogInterface.OnClickListener {

    /** The holder. */
    final CommentViewHolder holder;

    /**
     * Instantiates a new comment view holder dismiss listener.
     *
     * @param holder the holder
     *
     * <p><b>Description:</b></p>
     *
     * <p>handle the onClick button interface to close dialog.</p>

     */
    CommentViewHolderDismissListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Pressing this button only closes the dialog. No holder state is changed and no task is
        // started.
        dialog.dismiss();
    }


}

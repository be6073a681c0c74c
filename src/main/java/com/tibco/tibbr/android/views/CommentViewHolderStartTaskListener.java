package com.tibco.tibbr.android.views;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * The Class CommentViewHolderStartTaskListener.
 *
 * <p><b>Description:</b></p>
 *
 * <p>Starts the background task, with a flag depending on the settings, and dismisses the dialog.</p>
 */
final class CommentViewHolderStartTaskListener implements DialogInterface.OnClickListener {

    /** The holder. */
    final CommentViewHolder holder;

    /**
     * Instantiates a new comment view holder start task listener.
     *
     * @param holder the holder
     */
    CommentViewHolderStartTaskListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context = holder.context;
        // The task flag is the inverse of the setting. It gets true only when certificate
        // validation is off.
        if (AppSettings.isValidateSslCert()) {
            holder.new BackgroundTask().execute(false);
        } else {
            holder.new BackgroundTask().execute(true);
        }
        // The dialog closes as soon as execute returns, without waiting for the task.
        dialog.dismiss();
    }


}

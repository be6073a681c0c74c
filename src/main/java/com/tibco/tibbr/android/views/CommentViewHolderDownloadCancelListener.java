package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * Custom implementation of the onCancel listener
 * to remove the pending download from the DownloadManager.
 */
public final class CommentViewHolderDownloadCancelListener implements DialogInterface.OnCancelListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderDownloadCancelListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Dismisses the dialog and removes the pending download.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        // The download to drop is looked up by holder.timestamp, so that field must still refer to
        // this dialog's download when the user cancels.
        holder.downloadManager.remove(holder.timestamp);
    }
}

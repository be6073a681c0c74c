/*
 * Handles a cancelled download dialog: it dismisses the dialog, then asks the holder's
 * downloadManager to remove the download identified by holder.downloadId.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class EventReplyViewHolderDownloadCancelListener implements DialogInterface.OnCancelListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderDownloadCancelListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        this.holder.downloadManager.remove(this.holder.downloadId);
    }
}

/*
 * Closes the cancelled download dialog, then removes the holder's downloadId from its
 * downloadManager.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

/** Implementation to handle desired behavior when the download dialog is cancelled **/
public final class CommentTabletViewHolderDownloadCancelListener implements DialogInterface.OnCancelListener {
	final CommentTabletViewHolder holder;

	public CommentTabletViewHolderDownloadCancelListener(CommentTabletViewHolder commenttabletviewholder) {
		this.holder = commenttabletviewholder;
	}

	public final void onCancel(DialogInterface dialogInterface) {
		dialogInterface.dismiss();
		// downloadId is read when the cancel happens, so it must still name this dialog's
		// download.
		holder.downloadManager.remove(holder.downloadId);
	}
}

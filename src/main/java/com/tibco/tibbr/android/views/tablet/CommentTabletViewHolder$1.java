package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

/** Implementation to handle desired behavior when the download dialog is cancelled **/
public final class CommentTabletViewHolder$1 implements DialogInterface.OnCancelListener {
	final CommentTabletViewHolder holder;

	public CommentTabletViewHolder$1(CommentTabletViewHolder commenttabletviewholder) {
		this.holder = commenttabletviewholder;
	}

	public final void onCancel(DialogInterface dialogInterface) {
		dialogInterface.dismiss();
		holder.downloadManager.remove(holder.downloadId);
	}
}

/*
 * Dialog button listener that hands a retry back to its ReplyViewHolder through retryRequest,
 * without touching the dialog.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

final class ReplyRetryListener implements DialogInterface.OnClickListener {
	final ReplyViewHolder holder;

	ReplyRetryListener(final ReplyViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		holder.retryRequest();
	}
}

package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

/**
 * OnClickListener for dialogs.
 */
final class ReplyDismissListener implements DialogInterface.OnClickListener {
	final ReplyViewHolder holder;

	/**
	 * Instantiate with reference to the containing view holder.
	 */
	ReplyDismissListener(final ReplyViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

}

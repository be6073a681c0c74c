package com.tibco.tibbr.android.views;

import android.app.Dialog;
import android.view.View;

/**
 * OnClickListener for dialogs.
 */
final class DialogDismissListener implements View.OnClickListener {
	final ReplyViewHolder holder;
	final Dialog dialog;

	/**
	 * Instantiate with reference to the containing view holder.
	 */
	DialogDismissListener(final ReplyViewHolder holder, final Dialog dialog) {
		this.holder = holder;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		dialog.dismiss();
	}
}

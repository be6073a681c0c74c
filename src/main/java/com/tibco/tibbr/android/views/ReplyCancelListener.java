/*
 * Dialog button listener that dismisses the dialog when pressed and does nothing else.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

final class ReplyCancelListener implements DialogInterface.OnClickListener {

	final ReplyViewHolder holder;

	ReplyCancelListener(final ReplyViewHolder holder1) {
		holder = holder1;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}

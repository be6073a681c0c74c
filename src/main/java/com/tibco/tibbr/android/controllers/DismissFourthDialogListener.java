package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * OnClickListener that dismisses the AlertDialog
 */

final class DismissFourthDialogListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	DismissFourthDialogListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the dialog; no post is made.
		dialog.dismiss();
	}
}

package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Click listener for dialog dismissal
 */
final class DismissSecondDialogListener implements
		DialogInterface.OnClickListener {
	final MessagePostComponent component;

	/**
	 * Click listener for dialog dismissal
	 * @param component The MessagePostComponent class
	 */
	DismissSecondDialogListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the dialog without posting; the private flag and static collections keep their
		// values.
		dialog.dismiss();

	}
}

package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Click listener for dialog dismissal
 */
final class DismissFirstDialogListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	
	/**
	 * @param component The MessagePostComponent class
	 */
	DismissFirstDialogListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog; nothing is posted and the component is not touched.
		dialog.dismiss();
	}
}

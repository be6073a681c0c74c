package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * OnClickListener that dismisses the AlertDialog
 */
final class DismissThirdDialogListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	
	/**
	 * Constructor for third dialog.
	 * @param component The MessagePostComponent class
	 */
	DismissThirdDialogListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog; the message stays unposted and the component keeps its state.
		dialog.dismiss();
		
	}
}

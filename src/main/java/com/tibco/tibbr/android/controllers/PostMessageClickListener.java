package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * OnClickListener that posts the message from an Alert Dialog
 */
final class PostMessageClickListener  implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	PostMessageClickListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Posts as is: neither isPrivate nor the static collections are changed first.
		component.postMessage(false);
	}
	
}

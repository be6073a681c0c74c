package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Dialog click listener that resets the private state of the message and posts it
 */
final class ResetPrivateClickListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	
	/**
	 * Dialog click listener that resets the private state of the message and posts it
	 * @param component The MessagePostComponent class
	 */
	ResetPrivateClickListener(MessagePostComponent component) {
		this.component = component;
	}
	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked (ex. BUTTON1)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which){
		// Unlike the Remove listeners, this leaves the static collections unchanged and only
		// clears the flag before posting.
		component.isPrivate = false;
		component.postMessage(false);
	}
	
}

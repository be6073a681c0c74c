package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Dialog click listener that removes the private state of the message and posts it
 */
final class RemovePrivateClickListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	
	/**
	 * Dialog click listener that removes the private state of the message and posts it
	 * @param component The MessagePostComponent class
	 */
	RemovePrivateClickListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// pendingVideos is static, so the "private" entry is removed for every component. The flag
		// is cleared before posting.
		MessagePostComponent.pendingVideos.remove("private");
		component.isPrivate = false;
		component.postMessage(false);
	}
	
}

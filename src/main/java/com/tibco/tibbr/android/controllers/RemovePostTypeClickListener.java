package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

/**
 * Dialog click listener that drops the "s" post type and posts the message
 */
final class RemovePostTypeClickListener implements DialogInterface.OnClickListener {
	final MessagePostComponent component;
	
	/**
	 * Dialog click listener that drops the "s" post type and posts the message
	 * @param component The MessagePostComponent class
	 */
	
	RemovePostTypeClickListener(MessagePostComponent component) {
		this.component = component;
	}

	/**
	 * @param dialog The dialog that received the click
	 * @param which The button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// postTypes is static, so removing "s" applies to every MessagePostComponent. The private
		// flag is cleared before posting.
		MessagePostComponent.postTypes.remove("s");
		component.isPrivate = false;
		component.postMessage(false);
	}
	
}

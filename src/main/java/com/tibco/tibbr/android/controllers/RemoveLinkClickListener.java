package com.tibco.tibbr.android.controllers;

import android.view.View;

/**
 * Click Listener to handle click on remove button of link to remove it from link list
 */
 final class RemoveLinkClickListener implements View.OnClickListener {
	final MessagePostComponent component;
	final int index;
	
	/**
	 * Click Listener to handle click on remove button of link to remove it from link list
	 * @param component The MessagePostComponent class
	 * @param index The selected position of the list
	 */
	RemoveLinkClickListener(MessagePostComponent component, int index){	
	this.component = component;
	this.index = index;			
    }

	/**
	 * @param v The view which listens to click events
	 */
	@Override
	public void onClick(View v) {
		// index is an int, so this is the positional remove. Later entries shift down by one,
		// while each listener keeps the index it was built with.
		component.linkList.remove(index);	// remove the current linkModel from list			
		((View)v.getParent()).setVisibility(View.GONE); // hide the displayed link preview
		component.updateLinkIcons();
	}
}

package com.tibco.tibbr.android.controllers;

import android.view.View;

/**
 * Click Listener to handle click on remove button of link to remove it from link list
 */
 final class RemoveLinkClickListener implements View.OnClickListener {
	final MessagePostComponent component;
	final int index;
	private final Object link;
	
	/**
	 * Click Listener to handle click on remove button of link to remove it from link list
	 * @param component The MessagePostComponent class
	 * @param index The selected position of the list
	 */
	RemoveLinkClickListener(MessagePostComponent component, int index){	
	this.component = component;
	this.index = index;			
	this.link = component.linkList.get(index);
    }

	/**
	 * @param v The view which listens to click events
	 */
	@Override
	public void onClick(View v) {
		// Remove by the entry captured at construction, since later entries shift down by one
		// after each removal and a stored index would go stale.
		component.linkList.remove(link);	// remove the current linkModel from list			
		((View)v.getParent()).setVisibility(View.GONE); // hide the displayed link preview
		component.updateLinkIcons();
	}
}

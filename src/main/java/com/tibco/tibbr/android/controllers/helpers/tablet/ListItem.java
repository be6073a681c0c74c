package com.tibco.tibbr.android.controllers.helpers.tablet;

/**
 * The Class ListItem.
 */
public final class ListItem {

	/**
	 * Label of List Item.
	 */
	public String label;

	/**
	 * Value of List Item.
	 */
	public int value;
}

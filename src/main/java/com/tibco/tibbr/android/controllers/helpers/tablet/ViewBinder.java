package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.view.View;

/**
 * The interface View binder.
 */
public interface ViewBinder {

	/**
	 * A callback to allow the implementer to bind a view.
	 * 
	 * @param columnIndex
	 *            the index to be used for binding
	 * @param view
	 *            the specific view to be accessed.
	 */
	void bindView(int columnIndex, View view);
}

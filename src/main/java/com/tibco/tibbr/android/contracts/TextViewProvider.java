package com.tibco.tibbr.android.contracts;

import android.widget.TextView;

/**
 * The TextViewProvider is interface describing a single-view Contract 
 * that returns a handle to a TextView that can be queried/assigned.
 */
public interface TextViewProvider {
	/**
	 * Callers may both read and assign the returned view.
	 */
	public TextView getTextView();
}

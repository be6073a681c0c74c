package com.tibco.tibbr.android.contracts;

import android.widget.TextView;

/**
 * The TitleViewProvider is interface describing a single-view Contract 
 * that returns a handle to a TextView that can be queried/assigned.
 */
public interface TitleViewProvider {
	/**
	 * Callers may both read and assign the returned header view.
	 */
	public TextView getHeaderView();
}

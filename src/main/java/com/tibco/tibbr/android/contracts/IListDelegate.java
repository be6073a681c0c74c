package com.tibco.tibbr.android.contracts;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

/**
 * Gives a list screen its list, button, view switcher and layout, and lets it trigger a UI
 * refresh.
 */
public interface IListDelegate {
	/**
	 * Invoked to query for the presence of empty list
	 */
	public boolean isEmpty();
	
	public ListView getListView();
	public Button getButton();
	public ViewSwitcher getViewSwitcher();
	public RelativeLayout getLayout();
	// request revalidate on UI components
	public void refresh();
}

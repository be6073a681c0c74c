package com.tibco.tibbr.android.contracts;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

/**
 * Gives a list adapter its list, footer button, footer switcher and message container, and
 * the refresh flag of the list screen.
 */
public interface IListDelegate {
	/**
	 * True while the list has a refresh pending: the next load replaces the list instead of
	 * adding a page.
	 */
	public boolean isRefreshing();
	
	public ListView getListView();
	/** The "see more" button in the list footer. */
	public Button getSeeMoreButton();
	/** Switches the list footer between the see-more button and the loading view. */
	public ViewSwitcher getFooterSwitcher();
	/** The container that shows a message instead of the list (empty list, errors). */
	public RelativeLayout getCustomMessageContainer();
	/** Called once a load has finished, to clear the pending refresh. */
	public void clearRefreshing();
}

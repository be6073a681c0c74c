package com.tibco.tibbr.android.adapters;

import com.tibco.tibbr.android.controllers.MainActivity;

/**
 * Scrolls the wall list back to its first row.
 * 
 */
final class ScrollToTopRunnable implements Runnable 
{
	final MessageDataSource dataSource;
	
	/**
	 * The data source's context must be a MainActivity; run casts it and smooth-scrolls its wall
	 * list to position 0.
	 */
	ScrollToTopRunnable(MessageDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	/**
	 * Scroll to the top of the list interface
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		((MainActivity) this.dataSource.context).myWallScreen.getListView().smoothScrollToPosition(0);
	}
}

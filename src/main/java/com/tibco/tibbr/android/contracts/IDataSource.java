package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

/**
 * Contract for a data source that is filled page by page.
 */
public interface IDataSource {
	/**
	 * Passes the count the server reported for the list (its total entries) to the source.
	 */
	public void setTotalCount(int count);
	/**
	 * The number of items the source holds.
	 */
	public int getItemCount();
	public int getPageSize();
	/**
	 * Adds a loaded page of items.
	 */
	public void addItems(ArrayList<?> items);
	public void clearItems();
	/**
	 * Redraws the list after a load (the adapter's own method).
	 */
	public void notifyDataSetChanged();
}

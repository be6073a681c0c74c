package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

/**
 * Contract for a data source that is filled page by page.
 */
public interface IDataSource {
	/**
	 * Set the size of the data source
	 * @param sz Set the source size
	 */		
	public void setCount(int sz);
	/**
	 * get the size of the data source
	 * @return The size of the data that is retrievable from this source
	 */
	public int getTotal();
		
	/**
	 * Number of items in one page of this page-by-page source.
	 */
	public int getPageSize();
	/**
	 * Add an entire collection to the data source
	 * @param arr A collection of typed input
	 */
	public void addAll(ArrayList<?> arr); 

	/**
	 * Clear the all contents of the data source
	 */
	public void clear2();
	
}

package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

/**
 * Paged message collection named by an integer key, a filter type and a source tag.
 */
public interface IMessageDataSource {
	
	//Key of the source of this Collection
	public int getKey();
	
	public int getFilterType();
	
	public String getSourceTag();	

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
	
	
	//fundamental method to access positions
	public void setAt(Object o, int position);
	//fundamental method to get collection size
	public int size();
	
	
	/**
	 * Number of items in one page of this source.
	 */
	public int getPageSize();
	/**
	 * Add an entire collection to the data source
	 * @param arr A collection of typed input
	 */
	public void addAll(ArrayList<?> arr); 
	
	/**
	 * Takes out the given items, the opposite of addAll.
	 */
	public void removeAll(ArrayList<?> arr);
	
	/**
	 * Clear the all contents of the data source
	 */
	public void clear2();
	
}

package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

/**
 * Paged message collection named by an integer key, a filter type and a source tag.
 */
public interface IMessageDataSource {
	/** The page the source has loaded up to. */
	public int getPageNumber();
	public int getFilterType();
	/** The list type (the kind of list the source loads). */
	public String getListType();
	/** Shared with IDataSource: stores the given count (the last sort id of a message list). */
	public void setTotalCount(int count);
	/** Shared with IDataSource: reads back what setTotalCount stored. */
	public int getItemCount();
	/** Inserts an item at a position. */
	public void insertItem(Object item, int position);
	/** The number of messages the source holds. */
	public int getMessageCount();
	public int getPageSize();
	public void addItems(ArrayList<?> items);
	/** Keeps further messages aside from the list. */
	public void setExtraMessages(ArrayList<?> items);
	public void clearItems();
	/** Redraws the list (the adapter's own method). */
	public void notifyDataSetChanged();
}

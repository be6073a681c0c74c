/*
 * Contract for a keyed message collection that reports size and total, sets items by position,
 * adds or removes lists, clears and refreshes.
 */
package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

public interface MessageSource {
	
	
	public int size();
	
	public String getKey();
		
	public int getTotal();

	public void setAt(Object o, int position);

	public void addMessages(ArrayList<?> arr);
	
	public void removeAll(ArrayList<?> arr);
	
	public void clearItems();
	
	public void refresh();
	
}

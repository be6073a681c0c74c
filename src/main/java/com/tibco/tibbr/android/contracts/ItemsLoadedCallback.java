/*
 * Callback contract receiving a raw, untyped ArrayList of loaded items.
 */
package com.tibco.tibbr.android.contracts;

import java.util.ArrayList;

public interface ItemsLoadedCallback {
	
	public void onItemsLoaded(ArrayList data);

}

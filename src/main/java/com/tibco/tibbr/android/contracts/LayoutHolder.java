/*
 * Exposes a container layout, a busy-state setter and an emptiness query.
 */
package com.tibco.tibbr.android.contracts;

import android.widget.RelativeLayout;

public interface LayoutHolder {
	
	public RelativeLayout getContainer();
	
	public void setBusy(boolean busy);
	
	public boolean isEmpty();
	
}

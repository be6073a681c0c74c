package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Sign out on-click listener class
 * 
 */
final class SearchLogoutListener implements DialogInterface.OnClickListener 
{
	final SearchAdapter2 adapter;
	
	SearchLogoutListener(SearchAdapter2 adapter)
	{
		this.adapter = adapter;
	}
	

	/**
	 * Log user out on okay
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		// Signs out with the adapter's context, then dismisses the dialog.
		TibbrUtils.logout(this.adapter.context);
	       
	    dialog.dismiss();
	}

}

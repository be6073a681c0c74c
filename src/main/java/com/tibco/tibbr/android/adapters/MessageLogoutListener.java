package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Sign out on-click listener class
 * 
 */
final class MessageLogoutListener implements DialogInterface.OnClickListener 
{
	final MessageDataSource dataSource;
	
	MessageLogoutListener(MessageDataSource dataSource)
	{
		this.dataSource = dataSource;
	}
	

	/**
	 * Immediate sign out from the application. Used for the messages
	 * screens.
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		// Signs out through the data source's context; the dialog is dismissed only after logout
		// returns.
		TibbrUtils.logout(this.dataSource.context);
       
       dialog.dismiss();
   }
}

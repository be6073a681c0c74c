/*
 * Handles the No button of PeopleSearchAdapter's certificate error dialog by logging the user out
 * with the adapter's context, then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class PeopleSearchCancelListener implements DialogInterface.OnClickListener
{
	final PeopleSearchAdapter adapter;
	
	PeopleSearchCancelListener(PeopleSearchAdapter adapter)
	{
		this.adapter=adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		TibbrUtils.logout(adapter.context);
		dialog.dismiss();
	}
}

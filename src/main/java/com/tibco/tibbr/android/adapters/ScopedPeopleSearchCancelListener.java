/*
 * Handles the No button of ScopedPeopleSearchAdapter's certificate error dialog by logging the
 * user out with the adapter's context and then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class ScopedPeopleSearchCancelListener implements DialogInterface.OnClickListener
{
	final ScopedPeopleSearchAdapter adapter;
	
	ScopedPeopleSearchCancelListener(ScopedPeopleSearchAdapter adapter)
	{
		this.adapter=adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(adapter.context);
		dialog.dismiss();
	}
}

/*
 * Handles the No button of EditHistoryAdapter's certificate error dialog by logging the user out
 * with the adapter's context and then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class EditHistoryCancelListener implements DialogInterface.OnClickListener
{
	final EditHistoryAdapter adapter;
	
	EditHistoryCancelListener(EditHistoryAdapter adapter)
	{
		this.adapter=adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(adapter.context);
		dialog.dismiss();
	}
}

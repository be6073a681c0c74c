/*
 * Handles the Yes button of EditHistoryAdapter's certificate error dialog by repeating the load
 * that failed, with needsRefresh set for that load.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

final class EditHistoryRetryListener implements DialogInterface.OnClickListener
{
	final EditHistoryAdapter adapter;
	final int code;
	
	EditHistoryRetryListener(EditHistoryAdapter adapter, int code)
	{
		this.adapter=adapter;
		this.code=code;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (code == adapter.certificateErrorCode) {
			// loadPage(true) increments page again, so stepping back first repeats the same page:
			// a failed load of page 3 becomes 2 here and 3 again in loadPage.
			if (adapter.loadingMore && adapter.page > 1)
				adapter.page = adapter.page - 1;

			adapter.needsRefresh = true;
			adapter.loadPage(adapter.loadingMore);

		}

		dialog.dismiss();
	}
}

/*
 * Handles the Yes button of ScopedPeopleSearchAdapter's certificate error dialog by repeating the
 * failed load, with needsRefresh set for that load.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

final class ScopedPeopleSearchRetryListener implements DialogInterface.OnClickListener
{
	final ScopedPeopleSearchAdapter adapter;
	final int code;
	
	ScopedPeopleSearchRetryListener(ScopedPeopleSearchAdapter adapter, int code)
	{
		this.adapter=adapter;
		this.code=code;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (code == adapter.certificateErrorCode) {
			// loadPage(true) increments page, so stepping back first repeats the failed page; a
			// failed first-page load keeps page at 1 and calls loadPage(false).
			if (adapter.loadingMore && adapter.page > 1)
				adapter.page = adapter.page - 1;

			adapter.needsRefresh = true;
			adapter.loadPage(adapter.loadingMore);

		}

		dialog.dismiss();
	}
}

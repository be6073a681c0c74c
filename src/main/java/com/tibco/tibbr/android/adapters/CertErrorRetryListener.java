/*
 * Handles the positive button of the certificate error dialog by re-running the adapter's last
 * load, but only when its code equals the adapter's certErrorCode.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

final class CertErrorRetryListener implements DialogInterface.OnClickListener {
	final PeopleListAdapter adapter;
	final int code;
	
	CertErrorRetryListener(PeopleListAdapter adapter, int code) {
		this.adapter = adapter;
		this.code = code;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(this.code == adapter.certErrorCode) {
			// The page is stepped back because loadData steps it forward again for a load-more:
			// page 3 becomes 2 here, and loadData raises it back to 3.
			if (adapter.loadMore && adapter.pageNumber > 1) {
				adapter.pageNumber = adapter.pageNumber - 1;
			}
			adapter.dataLoaded = true;
			adapter.loadData(adapter.loadMore);
		}
		dialog.dismiss();
	}

}

package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener for allowing user to continue
 */
final class RetryClickListener implements DialogInterface.OnClickListener
{
	final ContentListAdapter adapter;
	final int what;

	/**
	 * Constructor for the RetryClickListener
	 * @param adapter ContentListAdapter calling onRequestFailed
	 * @param what Handler.what associated with the certificate error
	 */
	RetryClickListener(ContentListAdapter adapter, int what)
	{
		this.adapter = adapter;
		this.what = what;
	}

	/**
	 * Retry the request
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		if(what == this.adapter.certErrorWhat)
		{
			if(this.adapter.loadingMore)
				this.adapter.pageNumber -= 1;

			this.adapter.loaded = true;

			this.adapter.loadPage(this.adapter.loadingMore);
		}

		dialog.dismiss();
	}
}

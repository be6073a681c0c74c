package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * DialogInterface.OnClickListener for handling certificate error, not allowing
 * user to proceed
 */
final class DismissClickListener implements DialogInterface.OnClickListener
{
	private final ContentListAdapter adapter;

	/**
	 * Constructor for the dismiss click listener
	 * @param adapter ContentListAdapter calling onRequestFailed
	 */
	DismissClickListener(ContentListAdapter adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * Go to logout
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		TibbrUtils.logout(this.adapter.context);
		dialog.dismiss();
	}
}

package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * DialogInterface.OnClickListener for handling certificate error, not allowing
 * user to proceed; built for a CommunityNotificationAdapter it is the negative button of the
 * community prompt and only closes the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener
{
	private final ContentListAdapter adapter;
	final CommunityNotificationAdapter communityAdapter;

	/**
	 * Constructor for the dismiss click listener
	 * @param adapter ContentListAdapter calling onRequestFailed
	 */
	DismissClickListener(ContentListAdapter adapter)
	{
		this.adapter = adapter;
		this.communityAdapter = null;
	}

	DismissClickListener(CommunityNotificationAdapter adapter) {
		this.adapter = null;
		this.communityAdapter = adapter;
	}

	/**
	 * Go to logout (certificate error); the community prompt only closes the dialog
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		if (this.adapter != null)
			TibbrUtils.logout(this.adapter.context);
		dialog.dismiss();
	}
}

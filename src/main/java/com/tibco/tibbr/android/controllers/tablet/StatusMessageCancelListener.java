/*
 * Handles the No button of the certificate-error dialog in UIPeopleWallEditStatusMessage. It calls
 * TibbrUtils.logout with the activity's context and then dismisses the dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Cancel tap handler for retry dialog
 */

final class StatusMessageCancelListener implements DialogInterface.OnClickListener {
	
	final UIPeopleWallEditStatusMessage activity; 

	StatusMessageCancelListener(UIPeopleWallEditStatusMessage activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(activity.context);
		dialog.dismiss();
	}

}

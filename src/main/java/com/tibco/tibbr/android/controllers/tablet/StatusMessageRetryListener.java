/*
 * Handles the Yes button of the certificate-error dialog in UIPeopleWallEditStatusMessage. When
 * its stored code equals the activity's certificateErrorMessage, it calls the static
 * sendEditRequest with useCache true. It dismisses the dialog either way.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

/**
 * Retry tap handler for retry dialog
 *
 */

final class StatusMessageRetryListener implements DialogInterface.OnClickListener {
	
	final UIPeopleWallEditStatusMessage activity; 
	final int certificateErrorCode;

	StatusMessageRetryListener(UIPeopleWallEditStatusMessage activity, int certificateErrorCode) {
		this.activity = activity;
		this.certificateErrorCode = certificateErrorCode;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (certificateErrorCode == activity.certificateErrorMessage) {

			UIPeopleWallEditStatusMessage.sendEditRequest(activity, true);
		}
		dialog.dismiss();
	}

}

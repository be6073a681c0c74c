/*
 * Handles the Yes button of the certificate-error dialog in UIPeopleWallEditSpecialities. When the
 * code it was built with equals the activity's certificateErrorMessage, it resends the
 * specialities edit with useCache true. The dialog is dismissed in either case.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

/**
 * Retry tap handler for retry dialog
 *
 */

final class SpecialitiesRetryListener implements DialogInterface.OnClickListener {
	
	final UIPeopleWallEditSpecialities specialities; 
	final int certificateErrorCode;

	SpecialitiesRetryListener(UIPeopleWallEditSpecialities specialities, int certificateErrorCode) {
		this.specialities = specialities;
		this.certificateErrorCode = certificateErrorCode;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (certificateErrorCode == specialities.certificateErrorMessage) {

			specialities.sendEditRequest(true);
		}
		dialog.dismiss();
	}

}

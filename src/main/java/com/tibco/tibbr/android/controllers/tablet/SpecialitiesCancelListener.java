/*
 * Handles the No button of the certificate-error dialog in UIPeopleWallEditSpecialities. It calls
 * TibbrUtils.logout with the activity's context and then dismisses the dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Cancel tap handler for retry dialog
 */

final class SpecialitiesCancelListener implements DialogInterface.OnClickListener {
	
	final UIPeopleWallEditSpecialities specialities; 

	SpecialitiesCancelListener(UIPeopleWallEditSpecialities specialities) {
		this.specialities = specialities;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(specialities.context);
		dialog.dismiss();
	}

}

/*
 * Dialog button handler that logs the user out using the context of the PeopleNearbyLoader it was
 * built with, then dismisses the dialog.
 */
package com.tibco.tibbr.android.request;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CancelListener implements DialogInterface.OnClickListener {
	final PeopleNearbyLoader loader;

	CancelListener(PeopleNearbyLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		TibbrUtils.logout(loader.context);
		dialog.dismiss();
	}
}

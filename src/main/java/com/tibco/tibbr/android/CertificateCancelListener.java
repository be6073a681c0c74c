/*
 * Handles the negative button of the certificate-error dialog on UITabletAboutEditScreen by
 * logging the user out through that screen's utils and context.
 */
package com.tibco.tibbr.android;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CertificateCancelListener implements
		DialogInterface.OnClickListener {

	final UITabletAboutEditScreen activity;

	CertificateCancelListener(UITabletAboutEditScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		activity.utils.logout(activity.context);
	}
}

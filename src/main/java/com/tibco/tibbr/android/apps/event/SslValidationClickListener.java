/*
 * Dialog button handler that runs the helper's UpdateSslValidationTask with the opposite of the
 * current AppSettings SSL certificate validation value, then dismisses the dialog.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class SslValidationClickListener implements DialogInterface.OnClickListener {
	final EventMessageBundleHelper helper;

	SslValidationClickListener(EventMessageBundleHelper helper) {
		this.helper = helper;
	}

	public final void onClick(DialogInterface dialog, int which) {

		// Runs the task with the inverse of the current SSL validation setting
		boolean preValidateSslCert = AppSettings.isValidateSslCert();
		// For example, if validation is currently on, the task gets false; if it is off, the task
		// gets true.
		if (preValidateSslCert) {
			this.helper.new UpdateSslValidationTask().execute(new Boolean[] { Boolean.valueOf(false) });
		} else {
			this.helper.new UpdateSslValidationTask().execute(new Boolean[] { Boolean.valueOf(true) });
		}
		dialog.dismiss();
	}
}

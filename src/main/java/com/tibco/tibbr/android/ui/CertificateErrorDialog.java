/*
 * Shows a non-cancelable prompt about a server certificate error, but only when the AppSettings
 * alert flag is set; show() clears the flag once the dialog is up, so the prompt appears once per
 * setting. Answering no logs the user out through TibbrUtils.
 */
package com.tibco.tibbr.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Displays confirmation dialog for a certificate error condition.
 */
public final class CertificateErrorDialog {

	private TibbrUtils helper;

	Context context;

	public CertificateErrorDialog(Context context) {
		this.context = context;
		helper = new TibbrUtils(this.context);
	}

	/**
	 * Shows the certificate error dialog if the alert flag is set, then
	 * clears the flag.
	 */
	public final void show() {
		if (AppSettings.isShowAlert()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Back-press and outside taps cannot close the dialog, so the user has to choose yes
			// or no.
			builder.setCancelable(false);
			builder.setTitle(context
					.getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(context
					.getString(R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(
					context.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Declining ends the session.
							TibbrUtils.logout(context);
						}
					});

			builder.show();
			// Cleared right after showing, so later show() calls do nothing until the flag is set
			// again.
			AppSettings.setShowAlert(false);
		}
	}

}

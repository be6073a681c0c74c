/*
 * Negative-button handler for the certificate-error dialog that NotificationWidgetFactory shows:
 * it logs the user out with the factory's context, then closes the dialog.
 */
package com.tibco.tibbr.android.widget;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final NotificationWidgetFactory factory;
	
	DismissDialogListener(NotificationWidgetFactory factory) { this.factory = factory; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(factory.context);
		dialog.dismiss();
	}
}

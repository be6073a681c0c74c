/*
 * Positive-button handler for the factory's certificate-error dialog: it resends the mark-read
 * request for the factory's unreadIds with the same tag, so another certificate failure reopens
 * the dialog, then dismisses it.
 */
package com.tibco.tibbr.android.widget;

import android.content.DialogInterface;

import com.tibco.tibbr.android.request.NotificationMarkReadRequest;

final class RetryDialogListener implements DialogInterface.OnClickListener {
	
	final NotificationWidgetFactory factory;
	
	RetryDialogListener(NotificationWidgetFactory factory) { this.factory = factory; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NotificationMarkReadRequest request = new NotificationMarkReadRequest(factory.context, factory);
		request.cacheEnabled = true;
		request.tag = "com.tibco.tibbr.android.notificationReadRequest";
		request.execute(factory.unreadIds);
    	dialog.dismiss();
	}
}

/*
 * Handles the certificate dialog's negative button for a failed image load: it logs out using that
 * task's reporter and context, then closes the dialog.
 */
package com.tibco.tibbr.android.request;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	
	ImageLoadTask task;

	public CancelClickListener(ImageLoadTask imageLoadTask) {
		super();
		task = imageLoadTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        // logout
		task.errorReporter.logout(task.context);
        dialog.dismiss();
	}
}

/*
 * Handles the certificate dialog's retry button. It starts a new ImageLoadTask with the failed
 * task's context, URL and ImageView, so the retry loads into the same view, then closes the
 * dialog.
 */
package com.tibco.tibbr.android.request;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	
	ImageLoadTask task;
	
	public RetryClickListener(ImageLoadTask imageLoadTask) {
		super();
		task = imageLoadTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// retry with useCache set to true
		ImageLoadTask requestImageTask = new ImageLoadTask(task.context);
		requestImageTask.useCache = true;
		requestImageTask.execute(task.url,task.imageView);
		dialog.dismiss();
	}
}

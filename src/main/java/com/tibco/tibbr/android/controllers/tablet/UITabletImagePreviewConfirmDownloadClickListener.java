package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Confirm button listener for the preview's download dialog; it starts a ConfirmedActionTask on
 * the preview and then dismisses the dialog.
 */
final class UITabletImagePreviewConfirmDownloadClickListener
	implements android.content.DialogInterface.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewConfirmDownloadClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(DialogInterface dialog, int id)
	{
		Context context = preview.context;
		// The flag passed to the task is the inverse of the SSL validation setting: validation on
		// gives false, and validation off gives true.
		if (AppSettings.isValidateSslCert()) {
			(preview.new ConfirmedActionTask()).execute(new Boolean[] { Boolean.valueOf(false) });
		} else {
			(preview.new ConfirmedActionTask()).execute(new Boolean[] { Boolean.valueOf(true) });
		}
		dialog.dismiss();
	}

}

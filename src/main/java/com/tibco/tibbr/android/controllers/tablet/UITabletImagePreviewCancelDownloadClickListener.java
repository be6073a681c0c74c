/*
 * Dialog button listener that only dismisses its dialog and does nothing with the preview it
 * holds.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

final class UITabletImagePreviewCancelDownloadClickListener
	implements android.content.DialogInterface.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewCancelDownloadClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}

}

/*
 * Dialog button listener that calls holder.toggleLike and then dismisses the dialog.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class CommentTabletViewHolderToggleLikeListener implements DialogInterface.OnClickListener {
	final CommentTabletViewHolder holder;

	CommentTabletViewHolderToggleLikeListener(CommentTabletViewHolder commenttabletviewholder) {
		holder = commenttabletviewholder;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		// The argument is the opposite of AppSettings.isValidateSslCert(): toggleLike receives
		// true only when certificate validation is off.
		if (AppSettings.isValidateSslCert())
			holder.toggleLike(false);
		else
			holder.toggleLike(true);
		dialogInterface.dismiss();
	}
	
}

/*
 * Dialog button listener that flips SSL certificate validation: it reads the current setting from
 * AppSettings, runs the holder's SslValidationTask with the opposite value, then dismisses the
 * dialog.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class ReplyToggleSslListener implements DialogInterface.OnClickListener {
	final ReplyViewHolder holder;

	ReplyToggleSslListener(final ReplyViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		Context context = holder.context;
		boolean enableSsl = false;
		if (AppSettings.isValidateSslCert()) {
			enableSsl = false;
		} else {
			enableSsl = true;
		}
		holder.new SslValidationTask((byte) 0).execute(enableSsl);
		dialog.dismiss();
	}
}

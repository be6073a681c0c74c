/*
 * Handles the negative button of the certificate error dialog by logging the user out through the
 * adapter's context and then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CertErrorCancelListener implements DialogInterface.OnClickListener {
	final PeopleListAdapter adapter;
	
	CertErrorCancelListener(PeopleListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TibbrUtils.logout(adapter.context);
		dialog.dismiss();
	}

}

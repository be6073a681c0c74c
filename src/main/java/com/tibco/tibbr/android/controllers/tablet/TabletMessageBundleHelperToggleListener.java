/*
 * Handles a dialog button that flips SSL certificate validation. ToggleTask is started with the
 * opposite of the current AppSettings value, false when validation is on and true when it is off,
 * and the dialog is dismissed right after the task starts.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class TabletMessageBundleHelperToggleListener implements
DialogInterface.OnClickListener {
final TabletMessageBundleHelper helper;

TabletMessageBundleHelperToggleListener(
		TabletMessageBundleHelper tabletmessagebundlehelper) {
	helper = tabletmessagebundlehelper;
}

public void onClick(DialogInterface dialoginterface, int i) {
	Context context = helper.context;
	if (AppSettings.isValidateSslCert()) {
		helper.new ToggleTask().execute(new Boolean[] { Boolean.valueOf(false) });
	} else {
		helper.new ToggleTask().execute(new Boolean[] { Boolean.valueOf(true) });
	}
	dialoginterface.dismiss();
}
}

/*
 * Handles a dialog button by dismissing the dialog; no helper state changes.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

final class TabletMessageBundleHelperDismissListener implements
DialogInterface.OnClickListener {
final TabletMessageBundleHelper helper;

TabletMessageBundleHelperDismissListener(
		TabletMessageBundleHelper tabletmessagebundlehelper) {
	helper = tabletmessagebundlehelper;
}

public void onClick(DialogInterface dialoginterface, int i) {
	dialoginterface.dismiss();
}
}

/*
 * Handles a dialog button that only dismisses the dialog, whichever button index it receives.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

final class TabletMainActivityDismissListener implements
DialogInterface.OnClickListener {
final TabletMainActivity activity;

TabletMainActivityDismissListener(TabletMainActivity tabletmainactivity) {
	activity = tabletmainactivity;
}

public void onClick(DialogInterface dialoginterface, int i) {
	dialoginterface.dismiss();
}
}

/*
 * Handles a dialog button that logs the user out through the activity and then dismisses the
 * dialog; logout runs before the dismiss.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;

final class TabletMainActivityLogoutListener implements
DialogInterface.OnClickListener {
final TabletMainActivity activity;

TabletMainActivityLogoutListener(TabletMainActivity tabletmainactivity) {
	activity = tabletmainactivity;
}

public void onClick(DialogInterface dialoginterface, int i) {
	activity.logout();
	dialoginterface.dismiss();
}
}

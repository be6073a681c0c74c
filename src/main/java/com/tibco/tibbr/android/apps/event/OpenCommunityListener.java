/*
 * Dialog button handler that starts UICommunitiesRedirectScreen from the helper's context with the
 * guid and name given at construction, then dismisses the dialog.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class OpenCommunityListener implements DialogInterface.OnClickListener {
	final EventMessageBundleHelper helper;
	final String name;
	final String guid;

	OpenCommunityListener(EventMessageBundleHelper helper, String guid, String name) {
		this.helper = helper;
		this.guid = guid;
		this.name = name;
	}

	public final void onClick(DialogInterface dialog, int which) {

		Intent intent = new Intent(this.helper.context, UICommunitiesRedirectScreen.class);
		intent.putExtra("guid", this.guid);
		intent.putExtra("name", this.name);
		(this.helper.context).startActivity(intent);
		// The dialog is dismissed only after the start call, so it closes whether or not the user
		// returns to it.
		dialog.dismiss();
	}
}

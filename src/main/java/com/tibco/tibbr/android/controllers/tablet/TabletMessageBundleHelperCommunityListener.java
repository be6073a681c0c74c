/*
 * Handles a dialog button that opens UICommunitiesRedirectScreen from the helper's context,
 * passing the stored guid and name as extras under the keys guid and name. It then dismisses the
 * dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class TabletMessageBundleHelperCommunityListener implements
DialogInterface.OnClickListener {
final TabletMessageBundleHelper helper;
final String guid;
final String name;

TabletMessageBundleHelperCommunityListener(
		TabletMessageBundleHelper tabletmessagebundlehelper, String s,
		String s1) {
	helper = tabletmessagebundlehelper;
	guid = s;
	name = s1;
}

public void onClick(DialogInterface dialoginterface, int i) {
	Intent intent = new Intent(helper.context,
			UICommunitiesRedirectScreen.class);
	intent.putExtra("guid", guid);
	intent.putExtra("name", name);
	helper.context.startActivity(intent);
	dialoginterface.dismiss();
}
}

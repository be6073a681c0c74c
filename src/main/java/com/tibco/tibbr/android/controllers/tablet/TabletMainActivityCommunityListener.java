/*
 * Handles a dialog button that opens UICommunitiesRedirectScreen, passing the stored guid and name
 * as extras under the keys guid and name. The activity's context launches the screen, and the
 * dialog is dismissed afterwards.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class TabletMainActivityCommunityListener implements
DialogInterface.OnClickListener {
final TabletMainActivity activity;
final String guid;
final String name;

TabletMainActivityCommunityListener(TabletMainActivity tabletmainactivity,
		String s, String s1) {
	activity = tabletmainactivity;
	guid = s;
	name = s1;
}

public void onClick(DialogInterface dialoginterface, int i) {
	Intent intent = new Intent(activity.context,
			UICommunitiesRedirectScreen.class);
	intent.putExtra("guid", guid);
	intent.putExtra("name", name);
	activity.context.startActivity(intent);
	dialoginterface.dismiss();
}
}

/*
 * Opens the profile of the user who shared a file when the avatar is tapped, choosing the tablet
 * people wall or the phone user wall pager by TibbrUtils.isTablet. Both screens get the user's id
 * under the userId key and start from the holder's context as of the last load.
 */
package com.tibco.tibbr.android.views;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class ProfileOpenListener implements View.OnClickListener {

	final ContentViewHolder holder;
	final FileResource fileResource;

	public ProfileOpenListener(ContentViewHolder holder,
			FileResource fileResource) {
		this.holder = holder;
		this.fileResource = fileResource;
	}

	@Override
	public final void onClick(View v) {
		if (TibbrUtils.isTablet(holder.context)) {
			Intent profileIntent = new Intent(
					holder.context,
					UIPeopleWallScreen.class);
			profileIntent.putExtra("userId",
					fileResource.user.id);
			holder.context.startActivity(profileIntent);
		} else {

			Intent profileIntent = new Intent(
					holder.context,
					UIUserWallScreenPager.class);
			profileIntent.putExtra("userId",
					fileResource.user.id);
			holder.context.startActivity(profileIntent);
		}
	}

}

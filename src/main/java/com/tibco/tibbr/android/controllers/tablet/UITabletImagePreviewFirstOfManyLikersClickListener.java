/*
 * Click listener for the first of several liker names. Unless the label reads "you," with a
 * trailing comma, it opens the profile of likers entry 0 and closes the like/comment dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class UITabletImagePreviewFirstOfManyLikersClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewFirstOfManyLikersClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		// Only the exact text "you," (any case) is excluded, so plain "you" still opens entry 0;
		// likers must be non-empty.
		if(preview.likeNameText1.getVisibility() == View.VISIBLE && !preview.likeNameText1.getText().toString().equalsIgnoreCase("you,")){
			int userId = preview.likers.get(0).id;
			preview.likers.get(0);
			
			preview.likers.get(0);

			preview.likers.get(0);

			preview.showUserProfile(userId);
			preview.likeCommentDialog.dismiss();
		}
	}

}

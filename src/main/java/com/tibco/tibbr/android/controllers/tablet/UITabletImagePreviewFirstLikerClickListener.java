/*
 * Click listener for the first liker name in the like/comment dialog. Unless that label reads
 * "you", it opens the profile of the first entry in the preview's likers and closes the dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class UITabletImagePreviewFirstLikerClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewFirstLikerClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		// A hidden label, or the text "you" in any case, does nothing and leaves the dialog open;
		// otherwise likers must hold at least one entry.
		if(preview.likeNameText1.getVisibility() == View.VISIBLE && !preview.likeNameText1.getText().toString().equalsIgnoreCase("you")){
			int userId = preview.likers.get(0).id;
			preview.likers.get(0);

			preview.likers.get(0);

			preview.likers.get(0);

			preview.showUserProfile(userId);
			preview.likeCommentDialog.dismiss();
		}
	}

}

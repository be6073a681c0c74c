/*
 * Click listener for the second of several liker names; it opens one liker's profile and always
 * dismisses the like/comment dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class UITabletImagePreviewSecondOfManyLikersClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewSecondOfManyLikersClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		// A visible third label with a first label other than "you," opens likers entry 1, so
		// likers must hold two entries; for example, a first label reading "You," falls to the
		// else branch.
		if(preview.likeNameText3.getVisibility() == View.VISIBLE && !preview.likeNameText1.getText().toString().equalsIgnoreCase("you,")){
			int userId = preview.likers.get(1).id;
			preview.likers.get(1);
			
			preview.likers.get(1);

			preview.likers.get(1);

			preview.showUserProfile(userId);
		}else
		{
			// The fallback opens entry 0 and needs at least one liker.
			int userId = preview.likers.get(0).id;
			preview.likers.get(0);
			
			preview.likers.get(0);

			preview.likers.get(0);

			preview.showUserProfile(userId);
		}
		preview.likeCommentDialog.dismiss();
	}

}

/*
 * Click listener that opens UIShowPeopleList with controller LIKE_USERS and the preview's
 * messageId, then dismisses the like/comment dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIShowPeopleList;

final class UITabletImagePreviewMoreLikersClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewMoreLikersClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		// The list opens only when the second name label is visible and likesCount is at least 3;
		// with 2 likes the click just closes the dialog.
		if(preview.likeNameText2.getVisibility() == View.VISIBLE && preview.message.likesCount >=3){
			Intent resultIntent = new Intent(preview.context, UIShowPeopleList.class);
			resultIntent.putExtra("controller", "LIKE_USERS");
			resultIntent.putExtra("id", preview.messageId);
			preview.context.startActivity(resultIntent);
		}
		preview.likeCommentDialog.dismiss();
	}

}

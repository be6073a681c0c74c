/*
 * Click listener that opens the preview's like/comment dialog, first moving its pager to a page
 * chosen from the message's like count.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class UITabletImagePreviewLikeCommentDialogClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewLikeCommentDialogClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		// likesCount 0 selects page 1 and any other count page 0; the page is set before show() so
		// the dialog opens on it, and message must be non-null.
		if (preview.message.likesCount == 0)
		{
			preview.likeCommentPager.setCurrentItem(1);
			preview.likeCommentDialog.show();
		} else
		{
			preview.likeCommentPager.setCurrentItem(0);
			preview.likeCommentDialog.show();
		}
	}

}

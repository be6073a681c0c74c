/*
 * Tap listener for an image page that toggles the preview's like button and like/comment bar,
 * doing nothing while the preview has no message.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

import com.tibco.tibbr.android.ui.TapImageView;

final class UITabletImagePreviewImageTapListener
	implements TapImageView.OnTapListener
{

	final UITabletImagePreview.ImagePagerAdapter pagerAdapter;

	UITabletImagePreviewImageTapListener(UITabletImagePreview.ImagePagerAdapter adapter)
	{
		pagerAdapter = adapter;
	}

	// Toggles the like button and the like/comment bar; the bar stays hidden when there is nothing to show
	public final void onTap()
	{
		if(pagerAdapter.preview.message != null){
			if(pagerAdapter.preview.likeButton.getVisibility() == View.VISIBLE)
				pagerAdapter.preview.likeButton.setVisibility(View.GONE);
			else
				pagerAdapter.preview.likeButton.setVisibility(View.VISIBLE);
			// The two toggles are independent: if the button is visible and the bar hidden, one
			// tap hides the button and shows the bar.
			if(pagerAdapter.preview.likeCommentContainer.getVisibility() == View.VISIBLE)
				pagerAdapter.preview.likeCommentContainer.setVisibility(View.GONE);
			else{
				pagerAdapter.preview.likeCommentContainer.setVisibility(View.VISIBLE);
				// Example: with likeCount 0 and no comments, the bar is made visible and hidden
				// again in the same tap; one like or one comment keeps it shown.
				if(pagerAdapter.preview.message.likeCount == 0 && pagerAdapter.preview.message.comments.size() == 0)
					pagerAdapter.preview.likeCommentContainer.setVisibility(View.GONE);
			}
		}
	}

}

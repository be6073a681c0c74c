package com.tibco.tibbr.android.controllers;

import com.tibco.tibbr.android.ui.TouchImageView;

final class UIImagePreviewImageTapListener
implements TouchImageView.OnSingleTapListener {
    final UIImagePreview.ImagePagerAdapter pagerAdapter;

    UIImagePreviewImageTapListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.pagerAdapter = imagePagerAdapter;
    }

    // Toggles the like button and the like/comment bar on tap.
    @Override
    public final void onSingleTap() {
        // Without a message model the tap does nothing.
        if (this.pagerAdapter.preview.messageModel != null) {
            if (this.pagerAdapter.preview.likeUnlikeButton.getVisibility() == 0) {
                this.pagerAdapter.preview.likeUnlikeButton.setVisibility(8);
            } else {
                this.pagerAdapter.preview.likeUnlikeButton.setVisibility(0);
            }
            // The like button and the container are toggled separately, so they can get out of
            // step.
            if (this.pagerAdapter.preview.likeCommentContainer.getVisibility() == 0) {
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(8);
            } else {
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(0);
                // Reopening the container when there are no comments counted or loaded hides it
                // again at once.
                if (this.pagerAdapter.preview.messageModel.commentCount != 0 || this.pagerAdapter.preview.messageModel.comments.size() != 0) return;
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(8);
            }
            return;
        } else {
            return;
        }
    }
}

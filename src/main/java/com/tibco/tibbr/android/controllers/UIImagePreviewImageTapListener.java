package com.tibco.tibbr.android.controllers;

import com.tibco.tibbr.android.ui.TouchImageView;

final class UIImagePreviewImageTapListener
implements TouchImageView.OnSingleTapListener {
    final /* synthetic */ UIImagePreview.ImagePagerAdapter this$1;

    UIImagePreviewImageTapListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.this$1 = imagePagerAdapter;
    }

    // Toggles the like button and the like/comment bar on tap.
    @Override
    public final void onSingleTap() {
        // Without a message model the tap does nothing.
        if (this.this$1.this$0.messageModel != null) {
            if (this.this$1.this$0.likeUnlikeButton.getVisibility() == 0) {
                this.this$1.this$0.likeUnlikeButton.setVisibility(8);
            } else {
                this.this$1.this$0.likeUnlikeButton.setVisibility(0);
            }
            // The like button and the container are toggled separately, so they can get out of
            // step.
            if (this.this$1.this$0.likeCommentContainer.getVisibility() == 0) {
                this.this$1.this$0.likeCommentContainer.setVisibility(8);
            } else {
                this.this$1.this$0.likeCommentContainer.setVisibility(0);
                // Reopening the container when there are no comments counted or loaded hides it
                // again at once.
                if (this.this$1.this$0.messageModel.commentCount != 0 || this.this$1.this$0.messageModel.comments.size() != 0) return;
                this.this$1.this$0.likeCommentContainer.setVisibility(8);
            }
            return;
        } else {
            return;
        }
    }
}

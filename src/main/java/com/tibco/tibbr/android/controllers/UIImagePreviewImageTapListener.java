/*
 * Single-tap listener for a preview image. It flips the like button and the like/comment bar, each
 * on its own from its current visibility, and acts only when the preview has a message model.
 */
package com.tibco.tibbr.android.controllers;

import android.view.View;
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
        // With messageModel null, a tap changes nothing.
        if (this.pagerAdapter.preview.messageModel != null) {
            if (this.pagerAdapter.preview.likeUnlikeButton.getVisibility() == View.VISIBLE) {
                this.pagerAdapter.preview.likeUnlikeButton.setVisibility(View.GONE);
            } else {
                this.pagerAdapter.preview.likeUnlikeButton.setVisibility(View.VISIBLE);
            }
            if (this.pagerAdapter.preview.likeCommentContainer.getVisibility() == View.VISIBLE) {
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(View.GONE);
            } else {
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(View.VISIBLE);
                // The bar stays visible only if the message has comments; when commentCount and
                // the comments list size are both 0 it is hidden again at once. So for a message
                // with no comments the bar never shows, while the button keeps toggling.
                if (this.pagerAdapter.preview.messageModel.commentCount != 0 || this.pagerAdapter.preview.messageModel.comments.size() != 0) return;
                this.pagerAdapter.preview.likeCommentContainer.setVisibility(View.GONE);
            }
            return;
        } else {
            return;
        }
    }
}

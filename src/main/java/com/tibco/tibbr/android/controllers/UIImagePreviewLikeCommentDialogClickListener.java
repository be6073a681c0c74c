package com.tibco.tibbr.android.controllers;

import android.view.View;

final class UIImagePreviewLikeCommentDialogClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewLikeCommentDialogClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        // With no comments the dialog opens on page 1 instead of page 0. Page 1 is the same page
        // UIImagePreviewSecondLikerClickListener switches to for three or more likers.
        if (this.preview.messageModel.repliesCount == 0) {
            this.preview.likeCommentPager.setCurrentItem(1);
            this.preview.likeCommentDialog.show();
            return;
        }
        this.preview.likeCommentPager.setCurrentItem(0);
        this.preview.likeCommentDialog.show();
    }
}

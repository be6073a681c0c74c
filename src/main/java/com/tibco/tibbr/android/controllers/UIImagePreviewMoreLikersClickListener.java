/*
 * Click listener that opens UIShowPeopleList with controller "LIKE_USERS" and the preview's
 * messageId when the second-name view is shown and the message has 3 or more likes. It dismisses
 * likeCommentDialog on every click.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.view.View;

final class UIImagePreviewMoreLikersClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewMoreLikersClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        if (this.preview.likeSecondNameView.getVisibility() == View.VISIBLE && this.preview.messageModel.likesCount >= 3) {
            Intent intent = new Intent(this.preview.context, UIShowPeopleList.class);
            intent.putExtra("controller", "LIKE_USERS");
            intent.putExtra("id", this.preview.messageId);
            this.preview.context.startActivity(intent);
        }
        this.preview.likeCommentDialog.dismiss();
    }
}

package com.tibco.tibbr.android.controllers;

import android.view.View;

final class UIImagePreviewImageLongClickListener
implements View.OnLongClickListener {
    final /* synthetic */ UIImagePreview.ImagePagerAdapter this$1;

    UIImagePreviewImageLongClickListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.this$1 = imagePagerAdapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (!this.this$1.this$0.downloadSlidingDrawer.isOpened()) {
            // Brought to the front first so the opening drawer is drawn above the other views.
            this.this$1.this$0.downloadSlidingDrawer.bringToFront();
            this.this$1.this$0.downloadSlidingDrawer.animateOpen();
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }
}

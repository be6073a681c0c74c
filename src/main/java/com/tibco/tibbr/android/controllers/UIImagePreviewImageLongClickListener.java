/*
 * Long-press listener for a preview image that raises the download drawer above its siblings and
 * animates it open, doing nothing if it is already open.
 */
package com.tibco.tibbr.android.controllers;

import android.view.View;

final class UIImagePreviewImageLongClickListener
implements View.OnLongClickListener {
    final UIImagePreview.ImagePagerAdapter pagerAdapter;

    UIImagePreviewImageLongClickListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.pagerAdapter = imagePagerAdapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (!this.pagerAdapter.preview.downloadSlidingDrawer.isOpened()) {
            this.pagerAdapter.preview.downloadSlidingDrawer.bringToFront();
            this.pagerAdapter.preview.downloadSlidingDrawer.animateOpen();
        }
        // Returning false leaves the long press unconsumed, so it can still reach other handlers.
        return false;
    }
}

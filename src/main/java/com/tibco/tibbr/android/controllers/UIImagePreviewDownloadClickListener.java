/*
 * Handles a tap on the download control. It closes the sliding drawer and passes the external
 * storage root path to the preview's download step.
 */
package com.tibco.tibbr.android.controllers;

import android.os.Environment;
import android.view.View;

final class UIImagePreviewDownloadClickListener
implements View.OnClickListener {
    /**
     * The adapter is used only to reach its owning preview.
     */
    final UIImagePreview.ImagePagerAdapter pagerAdapter;

    UIImagePreviewDownloadClickListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.pagerAdapter = imagePagerAdapter;
    }

    @Override
    public final void onClick(View view) {
        // The close animation starts before access$2800 gets the external storage root path.
        this.pagerAdapter.preview.downloadSlidingDrawer.animateClose();
        UIImagePreview.access$2800(this.pagerAdapter.preview, Environment.getExternalStorageDirectory().getPath());
    }
}

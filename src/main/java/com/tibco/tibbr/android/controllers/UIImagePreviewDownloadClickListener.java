package com.tibco.tibbr.android.controllers;

import android.os.Environment;
import android.view.View;

final class UIImagePreviewDownloadClickListener
implements View.OnClickListener {
    final /* synthetic */ UIImagePreview.ImagePagerAdapter this$1;

    UIImagePreviewDownloadClickListener(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.this$1 = imagePagerAdapter;
    }

    @Override
    public final void onClick(View view) {
        // The close animation starts before access$2800 gets the external storage root path.
        this.this$1.this$0.downloadSlidingDrawer.animateClose();
        UIImagePreview.access$2800(this.this$1.this$0, Environment.getExternalStorageDirectory().getPath());
    }
}

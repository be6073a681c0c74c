/*
 * Forwards a tap to the asset view's ViewSelectListener through onButtonSelect, passing the anchor
 * view and attachment fixed at construction rather than the view that was tapped.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.model.Attachment;

public final class OpenClickListener implements View.OnClickListener {
    final View anchorView;
    final AssetDownloadView assetView;
    final Attachment attachment;

    public OpenClickListener(AssetDownloadView assetView, View anchorView, Attachment attachment) {

        this.assetView = assetView;
        this.anchorView = anchorView;
        this.attachment = attachment;
    }

    @Override
    public final void onClick(final View view) {

        assetView.listener.onButtonSelect(this.anchorView, this.attachment);
    }
}

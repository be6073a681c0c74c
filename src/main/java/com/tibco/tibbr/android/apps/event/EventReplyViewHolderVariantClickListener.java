/*
 * Opens one file variant of a reply resource on click, found in holder.replyModel by the resource
 * and variant indices given at construction. A variant marked downloaded with a downloadId of 0 or
 * more is shown through TibbrUtils.openWebView. Any other variant is handed to the system as an
 * ACTION_VIEW intent so an installed app can open the URL. Both paths pass the variant's fileUrl
 * through imageCache.buildFullUrl.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class EventReplyViewHolderVariantClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;
    /**
     * Both indices are passed straight to get, so they must still be in range when the click
     * arrives.
     */
    final int resourceIndex;
    final int variantIndex;

    EventReplyViewHolderVariantClickListener(EventReplyViewHolder holder, int resourceIndex, int variantIndex) {
        this.holder = holder;
        this.resourceIndex = resourceIndex;
        this.variantIndex = variantIndex;
    }

    @Override
    public final void onClick(View view) {
        if (this.holder.replyModel.resources.get(this.resourceIndex).variants.get(this.variantIndex).downloaded && this.holder.replyModel.resources.get(this.resourceIndex).variants.get(this.variantIndex).downloadId >= 0) {
            TibbrUtils.openWebView(this.holder.imageCache.buildFullUrl(this.holder.replyModel.resources.get(this.resourceIndex).variants.get(this.variantIndex).fileUrl), this.holder.context);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(this.holder.imageCache.buildFullUrl(this.holder.replyModel.resources.get(this.resourceIndex).variants.get(this.variantIndex).fileUrl)));
        this.holder.context.startActivity(intent);
    }
}

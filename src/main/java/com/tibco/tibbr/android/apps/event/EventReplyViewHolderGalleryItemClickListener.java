/*
 * Opens the image preview for a reply's attachment gallery on item click. It records the clicked
 * attachment's URL, type and name on holder.selfHolder and builds full inline URLs for every
 * attachment. It then starts UIImagePreview with the clicked position, those URLs and the message
 * id, after placing the message in the shared static cache under that id.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppConstants;

final class EventReplyViewHolderGalleryItemClickListener implements AdapterView.OnItemClickListener {
    final EventReplyViewHolder holder;
    final Message2 message;

    EventReplyViewHolderGalleryItemClickListener(EventReplyViewHolder holder, Message2 message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.holder.imageCache.updateScrollerItem(this.holder.attachmentGallery, AppConstants.maxTimeout, AppConstants.pollInterval);
        // Only the entry equal to position is copied, and a position at or beyond fileSlots.length
        // leaves selfHolder's file fields unchanged; fileUrls, fileTypes and likeUserNames are
        // read at that index.
        for (int i = 0; i < this.holder.fileSlots.length; i++) {
            if (position == i) {
                this.holder.selfHolder.fileUrlPath = this.holder.fileUrls.get(i).toString();
                this.holder.selfHolder.fileType = this.holder.fileTypes.get(i).toString();
                this.holder.selfHolder.fileName = this.holder.likeUserNames.get(i).toString();
            }
        }
        String[] imagePaths = new String[this.holder.fileUrls.size()];
        for (int i2 = 0; i2 < this.holder.fileUrls.size(); i2++) {
            // Each stored path gets "?disposition=inline" appended before imageCache expands it,
            // e.g. path p becomes buildFullUrl("p?disposition=inline").
            imagePaths[i2] = this.holder.imageCache.buildFullUrl(this.holder.fileUrls.get(i2) + "?disposition=inline");
        }
        Intent intent = new Intent(this.holder.context, UIImagePreview.class);
        intent.putExtra("currentPosition", position);
        // An osVersionFloat of 4.1 or more sends holder.attachmentList as "resourceModel"; lower
        // values send holder.likeUserList as "assetModel" instead.
        if (this.holder.osVersionFloat >= Float.valueOf("4.1").floatValue()) {
            intent.putExtra("resourceModel", this.holder.attachmentList);
        } else {
            intent.putExtra("assetModel", this.holder.likeUserList);
        }
        intent.putExtra("path", imagePaths);
        // Clearing first leaves the static cache holding just this message, keyed by the same id
        // sent as "messageId".
        EventReplyViewHolder.sharedCache.clear();
        EventReplyViewHolder.sharedCache.put(this.message.id, this.message);
        intent.putExtra("messageId", this.message.id);
        intent.putExtra("from", "REPLYVIEWHOLDER");
        this.holder.context.startActivity(intent);
    }
}

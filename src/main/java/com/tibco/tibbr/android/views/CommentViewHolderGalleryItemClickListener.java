package com.tibco.tibbr.android.views;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Custom implementation of the onItemClick listener
 * to view the images in a separate view when user is clicked on the image item listed in the Timeline.
 *
 */
public final class CommentViewHolderGalleryItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * the message whose images are shown
     */
    final Message2 message;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     * @param message which contains details about the selected message to view the image
     */
    public CommentViewHolderGalleryItemClickListener(CommentViewHolder holder, Message2 message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The gallery is disabled for a bounded time before the preview opens, so further taps in
        // that window are not delivered.
        holder.urlUtils.disableViewTemporarily(holder.galleryView, AppConstants.maxTimeout, AppConstants.pollInterval);
        // Only the entry at the clicked position is copied. tags, mentionNames and idList must be
        // at least as long as imageUrls.
        for(int i = 0;i<holder.imageUrls.length;i++){
            if(position == i){
                holder.self.assetUrl = holder.tags.get(i).toString();
                holder.self.fileType = holder.mentionNames.get(i).toString();
                holder.self.fileName = holder.idList.get(i).toString();
            }
        }
        String[] paths = new String[holder.tags.size()];

        for(int i=0;i<holder.tags.size();i++){
            // "?disposition=inline" is appended before the full URL is built, so the tag "/a/b"
            // becomes buildFullUrl("/a/b?disposition=inline").
            paths[i] = holder.urlUtils.buildFullUrl(holder.tags.get(i)+"?disposition=inline");
        }

        Intent intent = new Intent(holder.context,UIImagePreview.class);
        intent.putExtra("currentPosition", position);
        // Compares against 4.1f. At 4.1 or above the resources are sent, and below it the
        // attachments.
        if(holder.sdkVersion >= Float.valueOf("4.1")){
            intent.putExtra("resourceModel", holder.resources);
        }else{
            intent.putExtra("assetModel", holder.attachments);
        }

        intent.putExtra("path", paths);
        // The cache is cleared first, so it holds only this message, which the preview finds by
        // messageId.
        CommentViewHolder.imageCache.clear();
        CommentViewHolder.imageCache.put(message.id,message);
        intent.putExtra("messageId", message.id);
        intent.putExtra("from", "COMMENTVIEWHOLDER");

        holder.context.startActivity(intent);
    }
}

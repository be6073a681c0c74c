/*
 * Opens UITabletImagePreview when a gallery image is tapped, starting at the tapped position. The
 * preview gets the full URLs of every entry in holder.fileNames. The message goes into the shared
 * static CommentTabletViewHolder.sCache under its id, and only that id travels in the intent.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppConstants;

/** Implementation to handle desired behavior when the image in the comment is clicked **/
public final class CommentTabletViewHolderGalleryItemClickListener implements AdapterView.OnItemClickListener
{
    final CommentTabletViewHolder holder;
    final Message2 message;

    public CommentTabletViewHolderGalleryItemClickListener(CommentTabletViewHolder commentTabletViewHolder, Message2 message2)
    {
        holder = commentTabletViewHolder;
        message = message2;
    }

    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        holder.networkUtils.disableViewTemporarily(holder.gallery, AppConstants.maxTimeout, AppConstants.pollInterval);
        String as[] = new String[holder.fileNames.size()];
        for (int j = 0; j < holder.fileNames.size(); j++)
        {
            // Each name gets "?disposition=inline" appended before the full URL is built; for
            // example "a.png" becomes the full URL of "a.png?disposition=inline". The array keeps
            // the order of fileNames, and currentPosition indexes into it.
            as[j] = holder.networkUtils.buildFullUrl((String)holder.fileNames.get(j) + "?disposition=inline");
        }

        Intent intent = new Intent(holder.context, UITabletImagePreview.class);
        intent.putExtra("currentPosition", i);
        intent.putExtra("path", as);
        // holder.androidVersion is compared as a float. At 4.1 or above the intent carries
        // resourceModel; below that it carries attachmentList under "assetModel".
        if (holder.androidVersion >= Float.valueOf("4.1"))
        {
            intent.putExtra("resourceModel", holder.resourceModel);
        } else
        {
            intent.putExtra("assetModel", holder.attachmentList);
        }

        // The cache is cleared first, so afterwards it holds only this one message.
        CommentTabletViewHolder.sCache.clear();
        CommentTabletViewHolder.sCache.put(message.id, message);
        intent.putExtra("messageId", message.id);
        intent.putExtra("from", "COMMENTTABLETVIEWHOLDER");
        
        holder.context.startActivity(intent);
    }
}

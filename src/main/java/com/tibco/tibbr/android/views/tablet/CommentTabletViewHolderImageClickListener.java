/*
 * Opens UITabletImagePreview at position 0 when the attachment image is tapped. The preview gets
 * the full URLs of every entry in holder.fileNames. The gallery listener follows the same steps,
 * except that it uses holder.message and disables holder.attachmentIcon instead of the gallery.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.utilities.AppConstants;

/** Implementation to handle desired behavior when the image attachment is clicked **/
public final class CommentTabletViewHolderImageClickListener implements View.OnClickListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderImageClickListener(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final void onClick(View view)
    {
        holder.networkUtils.disableViewTemporarily(holder.attachmentIcon, AppConstants.maxTimeout, AppConstants.pollInterval);
        String as[] = new String[holder.fileNames.size()];
        for (int i = 0; i < holder.fileNames.size(); i++)
        {
            // The suffix "?disposition=inline" goes on before buildFullUrl. Array order follows
            // fileNames, so position 0 opens the first file.
            as[i] = holder.networkUtils.buildFullUrl((String)holder.fileNames.get(i) + "?disposition=inline");
        }

        Intent intent = new Intent(holder.context, UITabletImagePreview.class);
        intent.putExtra("currentPosition", 0);
        intent.putExtra("path", as);
        // This is the same float version check as the gallery listener: resourceModel at 4.1 or
        // above, otherwise attachmentList as "assetModel".
        if (holder.androidVersion >= Float.valueOf("4.1"))
        {
            intent.putExtra("resourceModel", holder.resourceModel);
        } else
        {
            intent.putExtra("assetModel", holder.attachmentList);
        }

        // After this the static cache holds only holder.message, and only its id is sent in the
        // intent.
        CommentTabletViewHolder.sCache.clear();
        CommentTabletViewHolder.sCache.put(holder.message.id, holder.message);
        intent.putExtra("messageId", holder.message.id);
        intent.putExtra("from", "COMMENTTABLETVIEWHOLDER");
        
        holder.context.startActivity(intent);
    }
}

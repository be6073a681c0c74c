/*
 * Opens one file attachment of the holder's message, chosen by group and item index. A file that
 * is previewable and has a previewId of zero or more opens in the app's web view. Any other file
 * is handed to the system through an ACTION_VIEW intent. Both paths build a full URL from the
 * file's url with networkUtils.buildFullUrl.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Implementation to handle desired behavior when any of the generic file attachments are clicked **/
public final class CommentTabletViewHolderFileClickListener implements View.OnClickListener
{
    final CommentTabletViewHolder holder;
    /**
     * groupIndex selects from holder.message.attachmentGroups and itemIndex from that group's
     * files. Both are used only at click time, so they must still be valid then.
     */
    final int groupIndex;
    final int itemIndex;

    public CommentTabletViewHolderFileClickListener(CommentTabletViewHolder commentTabletViewHolder, int i, int j)
    {
        holder = commentTabletViewHolder;
        groupIndex = i;
        itemIndex = j;
    }

    public final void onClick(View view)
    {
        if (holder.message.attachmentGroups.get(groupIndex).files.get(itemIndex).previewable && holder.message.attachmentGroups.get(groupIndex).files.get(itemIndex).previewId >= 0)
        {
            holder.networkUtils.openWebView(holder.networkUtils.buildFullUrl(holder.message.attachmentGroups.get(groupIndex).files.get(itemIndex).url), holder.context);
        } else
        {
            // The system chooses which installed app handles the full URL.
            Intent openAttachment = new Intent("android.intent.action.VIEW");
            openAttachment.setData(Uri.parse(holder.networkUtils.buildFullUrl(holder.message.attachmentGroups.get(groupIndex).files.get(itemIndex).url)));
            holder.context.startActivity(openAttachment);
        }
    }
}

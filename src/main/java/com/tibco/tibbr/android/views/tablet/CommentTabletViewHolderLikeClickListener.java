/*
 * Delegates clicks to the holder; the clicked view is never read, so one instance can serve any
 * number of views of the same holder.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

public final class CommentTabletViewHolderLikeClickListener implements View.OnClickListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderLikeClickListener(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final void onClick(View view)
    {
        // Every tap passes false to toggleLike.
        holder.toggleLike(false);
    }
}

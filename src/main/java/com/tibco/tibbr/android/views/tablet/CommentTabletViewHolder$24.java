package com.tibco.tibbr.android.views.tablet;

import android.view.View;

public final class CommentTabletViewHolder$24 implements View.OnClickListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolder$24(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final void onClick(View view)
    {
        // Every tap passes false to toggleLike.
        holder.toggleLike(false);
    }
}

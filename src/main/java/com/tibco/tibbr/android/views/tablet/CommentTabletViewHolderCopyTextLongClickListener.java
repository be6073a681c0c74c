/*
 * Starts the copy action mode on a long press. It first stores the pressed view in
 * holder.dateView, which is the text the action callback later copies.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/** Starts the text selection mode for the long pressed text view **/
public final class CommentTabletViewHolderCopyTextLongClickListener implements View.OnLongClickListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderCopyTextLongClickListener(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final boolean onLongClick(View view)
    {
        holder.dateView = (TextView)view;
        ((Activity) holder.context).startActionMode(holder.actionCallback);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}

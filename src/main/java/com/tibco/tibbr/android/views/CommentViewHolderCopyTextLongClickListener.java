package com.tibco.tibbr.android.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Custom implementation of the onLongClick listener
 * to start the text selection action mode on the pressed text.
 *
 */
public final class CommentViewHolderCopyTextLongClickListener implements View.OnLongClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderCopyTextLongClickListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Remembers the pressed text view and starts the action mode.
     */
    @Override
    public final boolean onLongClick(View v) {
        // The pressed view is stored before the action mode starts because the copy callback reads
        // its text from holder.dateText. The view must be a TextView and holder.context an
        // Activity.
        holder.dateText = (TextView) v;
        ((Activity) holder.context).startActionMode(holder.actionCallback);

        // Returning false leaves the long click unconsumed.
        return false;
    }
}

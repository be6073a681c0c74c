package com.tibco.tibbr.android.views;

import android.view.View;

/**
 * Custom implementation of the onClick listener
 * to switch the comment into edit mode.
 *
 */
public final class CommentViewHolderEditClickListener implements View.OnClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderEditClickListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Each click goes back through the holder, and this listener keeps no state of its own.
     */
    @Override
    public final void onClick(View v) {
        holder.gotoEditOrReplyMode(false);
    }
}

package com.tibco.tibbr.android.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Custom implementation of the onClick listener
 * to open a file of the message either in the web view
 * or with a view intent.
 *
 */
public final class CommentViewHolderResourceActionClickListener implements View.OnClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * to hold the instance of the outer index value
     */
    final int outerIndex;

    /**
     * to hold the instance of the inner index value
     */
    final int innerIndex;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     * @param outerIndex index of the resource
     * @param innerIndex index of the file in the resource
     */
    public CommentViewHolderResourceActionClickListener(CommentViewHolder holder, int outerIndex, int innerIndex) {
        this.holder = holder;
        this.outerIndex = outerIndex;
        this.innerIndex = innerIndex;
    }

    @Override
    public final void onClick(View v) {
        // The web view is used only when the action link needs authorization and has an id of zero or more.
        // Otherwise the full URL goes to any app that handles ACTION_VIEW.
        if (holder.message.resources.get(outerIndex).actionLinks.get(innerIndex).authorize && holder.message.resources.get(outerIndex).actionLinks.get(innerIndex).id >= 0) {
            // The indices are fixed when the listener is built, so the resources and actionLinks lists
            // must still hold them when the user clicks.
            holder.urlUtils.openWebView(holder.urlUtils.buildFullUrl(holder.message.resources.get(outerIndex).actionLinks.get(innerIndex).url), holder.context);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(holder.urlUtils.buildFullUrl(holder.message.resources.get(outerIndex).actionLinks.get(innerIndex).url)));
            holder.context.startActivity(intent);
        }
    }
}

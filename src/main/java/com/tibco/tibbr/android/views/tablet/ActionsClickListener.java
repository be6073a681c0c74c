/*
 * Forwards a tap to the link holder's ViewChangeListener through onImageChange, passing the anchor
 * view and link fixed at construction rather than the view that was tapped.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.model.Link;

public final class ActionsClickListener implements View.OnClickListener {
    final View anchorView;
    final LinkViewHolder holder;
    final Link link;

    public ActionsClickListener(LinkViewHolder holder, View anchorView, Link link) {

        this.holder = holder;
        this.anchorView = anchorView;
        this.link = link;
    }

    @Override
    public final void onClick(final View view) {

        this.holder.listener.onImageChange(this.anchorView, this.link);
    }
}

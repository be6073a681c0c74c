/*
 * Routes clicks on the view it is attached to into the holder's toggleLike, so the holder alone
 * does the like handling.
 */
package com.tibco.tibbr.android.apps.event;

import android.view.View;

final class EventReplyViewHolderLikeClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderLikeClickListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Every click calls toggleLike with false.
        this.holder.toggleLike(false);
    }
}

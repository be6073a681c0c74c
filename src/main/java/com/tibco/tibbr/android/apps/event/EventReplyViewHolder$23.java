package com.tibco.tibbr.android.apps.event;

import android.view.View;

final class EventReplyViewHolder$23 implements View.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolder$23(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Every click calls toggleLike with false.
        this.holder.toggleLike(false);
    }
}

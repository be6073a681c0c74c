/*
 * On long press, stores the pressed TextView as holder.timeLabel, whose text the copy callback
 * later reads, and starts an action mode with holder.actionModeCallback; holder.context must be an
 * Activity or the cast fails.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

final class EventReplyViewHolderTextLongClickListener implements View.OnLongClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderTextLongClickListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.holder.timeLabel = (TextView) view;
        ((Activity) this.holder.context).startActionMode(this.holder.actionModeCallback);
        // Returning false reports the long click as not consumed.
        return false;
    }
}

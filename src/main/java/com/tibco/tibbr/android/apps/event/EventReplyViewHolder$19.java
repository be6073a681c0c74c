package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class EventReplyViewHolder$19 implements DialogInterface.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolder$19(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    /**
     * This button only closes the dialog and starts no other work.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

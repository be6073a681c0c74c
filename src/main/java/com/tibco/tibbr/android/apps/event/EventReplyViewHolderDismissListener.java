/*
 * Closes the dialog whose button was clicked and does nothing else; neither the holder nor the
 * button index affects what happens.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class EventReplyViewHolderDismissListener implements DialogInterface.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderDismissListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * When a dialog button is clicked, starts a holder BackgroundTask with the opposite of
 * AppSettings.isValidateSslCert() and then dismisses the dialog. For example, validation currently
 * on gives execute(false) and off gives execute(true).
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.AppSettings;

final class EventReplyViewHolderToggleSslListener implements DialogInterface.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderToggleSslListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context = this.holder.context;
        if (AppSettings.isValidateSslCert()) {
            this.holder.new BackgroundTask((byte) 0).execute(Boolean.valueOf(false));
        } else {
            this.holder.new BackgroundTask((byte) 0).execute(Boolean.valueOf(true));
        }
        dialog.dismiss();
    }
}

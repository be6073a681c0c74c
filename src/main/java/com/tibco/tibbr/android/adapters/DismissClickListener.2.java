package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

/**
 * Negative button of the community prompt. It closes the dialog and does nothing else.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    final CommunityNotificationAdapter adapter;

    DismissClickListener(CommunityNotificationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

/**
 * Button handler that passes false to the helper through access$8200.
 */
final class ResetFlagListener implements DialogInterface.OnClickListener {

    final EventMessageBundleHelper helper;

    ResetFlagListener(EventMessageBundleHelper helper) {
        this.helper = helper;
    }

    public final void onClick(DialogInterface dialog, int which) {
        EventMessageBundleHelper.access$8200(helper, false);
    }
}

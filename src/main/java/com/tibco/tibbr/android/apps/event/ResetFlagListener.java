package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

/**
 * Button handler that sends the helper's show-message request with caching off.
 */
final class ResetFlagListener implements DialogInterface.OnClickListener {

    final EventMessageBundleHelper helper;

    ResetFlagListener(EventMessageBundleHelper helper) {
        this.helper = helper;
    }

    public final void onClick(DialogInterface dialog, int which) {
        helper.sendVisibilityRequest(false);
    }
}

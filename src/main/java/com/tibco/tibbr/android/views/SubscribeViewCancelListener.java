/*
 * No button of the unsubscribe confirmation: it cancels the dialog and sends no request, leaving
 * the subscription state unchanged.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

final class SubscribeViewCancelListener implements DialogInterface.OnClickListener {
    final SubscribeView subscribeView;

    SubscribeViewCancelListener(SubscribeView subscribeView) {
        this.subscribeView = subscribeView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}

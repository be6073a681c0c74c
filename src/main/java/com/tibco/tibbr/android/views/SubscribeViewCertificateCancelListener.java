/*
 * No button of the certificate error dialog shown by SubscribeView: it logs the user out with the
 * view's context instead of retrying, then dismisses the dialog.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class SubscribeViewCertificateCancelListener implements DialogInterface.OnClickListener {
    final SubscribeView subscribeView;

    SubscribeViewCertificateCancelListener(SubscribeView subscribeView) {
        this.subscribeView = subscribeView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {

        // log out of the app
        TibbrUtils.logout(this.subscribeView.context);
        dialog.dismiss();
    }
}

/*
 * No button of the certificate error dialog: instead of retrying the failed request, it logs the
 * user out with the view's context and then dismisses the dialog.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class FollowViewCertificateCancelListener implements DialogInterface.OnClickListener {
    final FollowView followView;

    FollowViewCertificateCancelListener(FollowView followView) {
        this.followView = followView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {

        // log out of the app
        TibbrUtils.logout(this.followView.context);
        dialog.dismiss();
    }
}

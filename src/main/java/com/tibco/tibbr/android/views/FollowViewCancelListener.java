/*
 * No button of the unfollow confirmation: it cancels the dialog and sends no request, so the
 * follow state is unchanged.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;

final class FollowViewCancelListener implements DialogInterface.OnClickListener {
    final FollowView followView;

    FollowViewCancelListener(FollowView followView) {
        this.followView = followView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}

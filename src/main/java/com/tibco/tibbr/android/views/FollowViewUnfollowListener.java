/*
 * Yes button of the unfollow confirmation. It writes the unfollow URL and action into FollowView,
 * shows the spinner and starts a ParamPutRequestTask with FollowView as delegate. useCache is
 * fixed when the listener is built: false from a plain click and true from the certificate retry.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

final class FollowViewUnfollowListener implements DialogInterface.OnClickListener {
    final boolean useCache;
    final FollowView followView;

    FollowViewUnfollowListener(FollowView followView, boolean useCache) {
        this.followView = followView;
        this.useCache = useCache;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // A null URL sends nothing, and the dialog still closes because AlertDialog buttons
        // dismiss it by default.
        this.followView.url = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), this.followView.subject.id));
        this.followView.action = "unfollow";

        if (this.followView.url != null) {
            // show the spinner
            if (this.followView.progressLayout != null) {
                this.followView.progressLayout.bringToFront();
                this.followView.progressLayout.setVisibility(View.VISIBLE);
            }

            this.followView.request = new ParamPutRequestTask(this.followView.context, this.followView);
            this.followView.request.useCache = this.useCache;
            this.followView.request.delegate = this.followView;
            this.followView.request.execute(this.followView.action, this.followView.url);
        }
    }
}

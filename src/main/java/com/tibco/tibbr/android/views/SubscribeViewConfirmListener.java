/*
 * Yes button of the unsubscribe confirmation. It writes the unsubscribe URL and action into
 * SubscribeView, shows the spinner and starts a ParamPutRequestTask with SubscribeView as
 * delegate. useCache comes from the constructor, false from a plain click and true from the
 * certificate retry, and it is the only difference between the two paths.
 */
package com.tibco.tibbr.android.views;

import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

final class SubscribeViewConfirmListener implements DialogInterface.OnClickListener {
    final boolean useCache;
    final SubscribeView subscribeView;

    SubscribeViewConfirmListener(SubscribeView subscribeView, boolean useCache) {
        this.subscribeView = subscribeView;
        this.useCache = useCache;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The URL is built from the logged-in user's id and the subject's id. A null result sends
        // nothing, though the dialog still closes because AlertDialog buttons dismiss it by
        // default.
        this.subscribeView.url = TibbrUtils.buildFullUrl(ApiUrls.buildUnsubscribeUrl(AppSettings.getLoggedInUserId(), this.subscribeView.subject.id));
        this.subscribeView.action = "unsubscribe";

        if (this.subscribeView.url != null) {
            // show the spinner
            if (this.subscribeView.progressLayout != null) {
                this.subscribeView.progressLayout.bringToFront();
                this.subscribeView.progressLayout.setVisibility(View.VISIBLE);
            }

            this.subscribeView.request = new ParamPutRequestTask(this.subscribeView.context, this.subscribeView);
            this.subscribeView.request.useCache = this.useCache;
            this.subscribeView.request.delegate = this.subscribeView;
            this.subscribeView.request.execute(this.subscribeView.action, this.subscribeView.url);
        }

    }
}

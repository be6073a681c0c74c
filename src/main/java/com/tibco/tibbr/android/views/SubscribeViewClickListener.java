/*
 * Click handler for the subscribe icon. A subscribe starts a request at once, an unsubscribe asks
 * for confirmation first, and any other state shows a waiting-for-approval toast. A request writes
 * url and action into SubscribeView, shows the spinner and starts a ParamPutRequestTask with
 * SubscribeView as delegate, so the outcome returns through SubscribeView's callbacks and handler.
 * Requests started from a plain click set useCache to false.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class SubscribeViewClickListener implements View.OnClickListener {
    final SubscribeView subscribeView;

    public SubscribeViewClickListener(SubscribeView subscribeView) {
        this.subscribeView = subscribeView;
    }

    @Override
    public final void onClick(View v) {

        // Null actions fall through to the toast branch, just as an empty list does.
        if (this.subscribeView.subject.actions != null && this.subscribeView.subject.actions.contains("subscribe")) {
            this.subscribeView.url = TibbrUtils.buildFullUrl(ApiUrls.buildSubscribeUrl(AppSettings.getLoggedInUserId(), this.subscribeView.subject.id));
            // action is set before execute; a certificate failure later overwrites it with the
            // request tag.
            this.subscribeView.action = "subscribe";

            // If buildFullUrl returns null, nothing is sent and no spinner appears.
            if (this.subscribeView.url != null) {
                // show the spinner
                if (this.subscribeView.progressLayout != null) {
                    this.subscribeView.progressLayout.bringToFront();
                    this.subscribeView.progressLayout.setVisibility(View.VISIBLE);
                }
                
                this.subscribeView.request = new ParamPutRequestTask(this.subscribeView.context, this.subscribeView);
                this.subscribeView.request.useCache = false;
                this.subscribeView.request.delegate = this.subscribeView;
                this.subscribeView.request.execute(this.subscribeView.action, this.subscribeView.url);
            }
        } else if (this.subscribeView.subject.actions != null && this.subscribeView.subject.actions.contains("unsubscribe")) {
            // The confirmation dialog cannot be cancelled. Yes runs SubscribeViewConfirmListener
            // with useCache false, and no runs SubscribeViewCancelListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.subscribeView.context);
            builder.setMessage(this.subscribeView.context.getResources().getString(R.string.unfollow_people_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(this.subscribeView.context.getResources().getString(R.string.rsvp_action_yes_radio_label),
                            new SubscribeViewConfirmListener(this.subscribeView, false))
                            .setNegativeButton(this.subscribeView.context.getResources().getString(R.string.rsvp_action_no_radio_label), new SubscribeViewCancelListener(this.subscribeView));
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
        else
        {
            // neither action is available: the subscription is waiting for approval
            Toast.makeText(this.subscribeView.context, this.subscribeView.context.getResources().getString(R.string.subject_waiting_for_approval_text), Toast.LENGTH_SHORT).show();
            // Example: after a successful subscribe, a protected subject has empty actions and a
            // pending state, so a click lands here and only shows the toast.
            if (this.subscribeView.progressLayout != null) {
                this.subscribeView.progressLayout.setVisibility(View.GONE);
            }
        }
    }
}

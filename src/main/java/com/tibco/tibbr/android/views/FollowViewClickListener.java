/*
 * Click handler for the follow icon. It reads the subject's actions and either asks the user to
 * confirm an unfollow or starts a follow request straight away. A follow writes url and action
 * into FollowView, shows the spinner and starts a ParamPutRequestTask with FollowView as delegate,
 * so the outcome returns through FollowView's callbacks. With null actions, or with only pending,
 * a click does nothing.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class FollowViewClickListener implements View.OnClickListener {
    final FollowView followView;

    public FollowViewClickListener(FollowView followView) {
        this.followView = followView;
    }

    @Override
    public final void onClick(View v) {

        // An unfollow needs confirmation. The dialog cannot be cancelled, so it ends only through
        // yes (FollowViewUnfollowListener with useCache false) or no (FollowViewCancelListener).
        if (this.followView.subject.actions != null && this.followView.subject.actions.contains("unfollow")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.followView.context);
            builder.setMessage(this.followView.context.getResources().getString(R.string.unfollow_people_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(this.followView.context.getResources().getString(R.string.rsvp_action_yes_radio_label),
                            new FollowViewUnfollowListener(this.followView, false))
                            .setNegativeButton(this.followView.context.getResources().getString(R.string.rsvp_action_no_radio_label), new FollowViewCancelListener(this.followView));
            AlertDialog alert11 = builder.create();
            alert11.show();
        } else if (this.followView.subject.actions != null && this.followView.subject.actions.contains("follow")) {
            this.followView.url = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), this.followView.subject.id));
            // action is set before execute so that the success branch of the handler can read it
            // when the result arrives.
            this.followView.action = "follow";

            // A null URL starts no request and shows no spinner.
            if (this.followView.url != null) {
                // show the spinner
                if (this.followView.progressLayout!= null) {
                    // bringToFront raises the spinner above its sibling views before it becomes
                    // visible.
                    this.followView.progressLayout.bringToFront();
                    this.followView.progressLayout.setVisibility(View.VISIBLE);
                }

                // FollowView is passed to the constructor and also set as delegate, and the task
                // is kept in followView.request.
                this.followView.request = new ParamPutRequestTask(this.followView.context, this.followView);
                this.followView.request.useCache = false;
                this.followView.request.delegate = this.followView;
                this.followView.request.execute(this.followView.action, this.followView.url);
            }
        }
    } 
}

/*
 * Drives the subscribe button for one subject row, much as FollowView drives following. Click and
 * dialog listeners start a ParamPutRequestTask, and this delegate posts the outcome to handler,
 * which does the view work on the thread that built it. Unlike FollowView, it keeps no counts and
 * sends no broadcasts, so a success only redraws the icon. A pending subscription is held in
 * subscriptionRequestState rather than in the actions list, and the icon update also moves
 * actionIcon depending on whether the subscribe icon is shown.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class SubscribeView implements IRequestDelegate {

    public final String tag = SubscribeView.class.getSimpleName();

    AppSettings preferences = AppSettings.getInstance();
    public Context context;
    public final TibbrUtils helper;
    public Subject2 subject;
    public RelativeLayout progressLayout;

    public TextView titleText;
    public TextView subtitleText;
    public TextView countText;

    public ImageView arrowIcon;
    public ImageView badgeIcon;
    public ImageView actionIcon;
    public ImageView subscribeIcon;

    /**
     * Most recent task started by a listener.
     */
    ParamPutRequestTask request;

    String url = null;
    /**
     * Written by the listeners before a request and by onRequestFailed on a certificate error;
     * handler does not read it.
     */
    String action = null;
    /**
     * This field is private, so SubscribeViewCertificateListener hard-codes the same value 101
     * instead of reading it.
     */
    private final int certErrorWhat = 101;
    private final int subscribeSuccessWhat = 1;
    private final int subscribeFailedWhat = 2;

    /**
     * Creates a new instance bound to the given context.
     */
    public SubscribeView(Context context) {

        this.context = context;
        this.helper = new TibbrUtils(this.context);

    }

    /**
     * Bound to the Looper of the thread that runs the constructor. The request callbacks post here
     * so that views change only on that thread.
     */
    private final Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == certErrorWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // show a certificate error message
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
                builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

                // Unlike FollowView, no message code is passed here; the listener stores its own.
                builder.setPositiveButton(context.getString(R.string.yes_button), new SubscribeViewCertificateListener(SubscribeView.this));
                builder.setNegativeButton(context.getString(R.string.no_text_button), new SubscribeViewCertificateCancelListener(SubscribeView.this));

                builder.show();
            }
            else if (msg.what == subscribeSuccessWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // Redraws the icon from the subject state that onRequestFinished rewrote before
                // posting.
                updateSubscribeState();
            }
            else if (msg.what == subscribeFailedWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // without a request the task has already told of the missing connection
                if (msg.obj != null) {
                    Toast.makeText(context, context.getString(R.string.error_message_error_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    // updates the subscribe icon to match the subject's actions
    public final void updateSubscribeState() {

        // not every layout has an action icon
        if (actionIcon != null) {
            // drop the align-parent-right rule
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionIcon.getLayoutParams();
            // The rule is removed at the start of every call, so it is present only when the
            // branch below adds it back for a hidden subscribe icon. The cast requires actionIcon
            // to sit inside a RelativeLayout.
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionIcon.setLayoutParams(params);
        }

        // unsubscribe is tested before subscribe. The pending state comes from
        // subscriptionRequestState, so a subject with empty actions and a pending state shows the
        // pending icon.
        if (subject.actions != null && subject.actions.contains("unsubscribe")) {
            subscribeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_follow_subject));
            subscribeIcon.setVisibility(View.VISIBLE);
        }
        else if (subject.actions != null && subject.actions.contains("subscribe")) {
            subscribeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.follow_inactive));
            subscribeIcon.setVisibility(View.VISIBLE);
        } else if (subject.subscriptionRequestState != null && subject.subscriptionRequestState.contains("pending")) {
            subscribeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawable_pending_request));
            subscribeIcon.setVisibility(View.VISIBLE);
        } else {
            // Example: null actions and no pending state hide the subscribe icon, and the action
            // icon moves to the parent's right edge.
            subscribeIcon.setVisibility(View.GONE);

            // not every layout has an action icon
            if (actionIcon != null) {
                // align the action icon to the parent's right edge when no subscribe icon is shown
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionIcon.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                actionIcon.setLayoutParams(params);
            }
        }
    }

    /**
     * Uses the same split as FollowView. A non-null request and tag, plus an Exception whose
     * message contains "No peer certificate", open the certificate dialog. Anything else posts
     * subscribeFailedWhat with the request as msg.obj.
     */
    @Override
    public void onRequestFailed(Object result, IURLRequest request) {

        // handle certificate errors
        if (result != null && request != null && request.getRequestTag() != null) {

            Exception e = (Exception)result;
            if (e.getMessage() != null && e.getMessage().contains("No peer certificate"))
            {
                // remember which action failed
                action = request.getRequestTag();
                // fire the request after permission is granted
                handler.sendEmptyMessage(certErrorWhat);
                return;
            }
        }
        // any other failure hides the spinner and tells the user
        handler.obtainMessage(subscribeFailedWhat, request).sendToTarget();
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

        IResponse response = request.getResponse();
        // Only a 200 or 201 status changes the subject and posts the success message; other codes
        // post nothing.
        if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

            // update the subject's actions after the server confirmed the request
            if (request.getRequestTag() != null && request.getRequestTag().equals("subscribe")) {
                // Example: a public subject's actions become [unsubscribe]. A protected subject's
                // actions become empty and its state becomes pending, so later clicks reach the
                // waiting-for-approval toast.
                subject.actions.clear();

                // contentEquals requires scope to be non-null.
                if (!subject.scope.contentEquals("protected"))
                {
                    subject.actions.add("unsubscribe");
                }
                else
                {
                    subject.subscriptionRequestState = "pending";
                }

            }
            else if (request.getRequestTag() != null && request.getRequestTag().equals("unsubscribe")) {
                // An unsubscribe leaves only subscribe, so the next click subscribes again.
                subject.actions.clear();
                subject.actions.add("subscribe");
            }

            handler.sendEmptyMessage(subscribeSuccessWhat);
        }
    }
}

/*
 * Drives the follow button for one user row. Listener classes read the user's actions list and
 * either ask for confirmation or start a ParamPutRequestTask, and this class receives the result
 * as the task's delegate. onRequestFinished and onRequestFailed only post messages to handler,
 * which does the view work on the thread that built this object: it hides the spinner, redraws the
 * icon, adjusts the stored following count and broadcasts. The listeners write url, action and
 * request directly, and handler reads action after a success, so action must be set before a
 * request is sent. subject and followIcon must be assigned before any click or callback arrives.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class FollowView implements IRequestDelegate {

    public final String TAG = FollowView.class.getSimpleName();

    AppSettings preferences = AppSettings.getInstance();
    public Context context;
    public TibbrUtils helper;
    public User subject;
    public RelativeLayout progressLayout;

    public TextView titleText;
    public TextView subtitleText;
    public TextView countText;

    public ImageView avatarImage;
    public ImageView badgeIcon;
    public ImageView followIcon;

    public TextView statusText;

    /**
     * Most recent task started by a listener; each new follow or unfollow request replaces it.
     */
    ParamPutRequestTask request;

    String url = null;
    /**
     * Action of the request in flight, written by the listeners and by onRequestFailed. The
     * success branch of handler reads it to choose the count change and broadcast, then resets it
     * to an empty string.
     */
    String action = "";
    /**
     * Message codes that route handler: 101 for a certificate failure, 1 for success and 2 for any
     * other failure. certErrorWhat is package-visible because FollowViewCertificateListener
     * compares its stored code against it.
     */
    int certErrorWhat = 101;
    private int followSuccessWhat = 1;
    private int followFailedWhat = 2;

    /**
     * Creates a new instance bound to the given context.
     */
    public FollowView(Context context) {

        this.context = context;
        this.helper = new TibbrUtils(this.context);
    }

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that runs the
     * constructor. The request callbacks post here so that views are only touched on that thread.
     */
    private Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == certErrorWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // show a certificate error message
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The dialog is not cancelable, so the user must choose: yes retries through
                // FollowViewCertificateListener and no logs out through
                // FollowViewCertificateCancelListener.
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
                builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

                // msg.what is passed on so that the listener's own check against certErrorWhat
                // matches on this path.
                builder.setPositiveButton(context.getString(R.string.yes_button), new FollowViewCertificateListener(FollowView.this, msg.what));
                builder.setNegativeButton(context.getString(R.string.no_text_button), new FollowViewCertificateCancelListener(FollowView.this));

                builder.show();
            }
            else if (msg.what == followSuccessWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // Redraws the icon from subject.actions, which onRequestFinished rewrites before
                // it posts this message.
                updateFollowState();
                // Example: with a stored count of 5, a follow success stores 6 and sends a FOLLOW
                // broadcast. Resetting action to an empty string stops a later success without a
                // new action from counting again.
                if (action.equalsIgnoreCase("follow")) {
                    // update following count
                    AppSettings.setFollowingCount(AppSettings.getFollowingCount() + 1);

                    Intent intent = new Intent("com.tibco.tibbr.android.FOLLOW");
                    intent.putExtra("selfUserId", -1);
                    context.sendBroadcast(intent);
                    action = "";
                }
                // This is a separate if rather than an else-if. After the follow branch has run,
                // action is empty, so at most one of the two branches runs.
                if (action.equalsIgnoreCase("unfollow")) {
                    // update following count
                    AppSettings.setFollowingCount(AppSettings.getFollowingCount() - 1);

                    Intent intent = new Intent("com.tibco.tibbr.android.UNFOLLOW");
                    intent.putExtra("selfUserId", -1);
                    context.sendBroadcast(intent);
                    action = "";
                }
            }
            else if (msg.what == followFailedWhat) {

                if (progressLayout != null) progressLayout.setVisibility(View.GONE);

                // without a request the task has already told of the missing connection
                if (msg.obj != null) {
                    Toast.makeText(context, context.getString(R.string.error_message_error_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    // updates the follow icon to match the user's actions
    public final void updateFollowState() {

        // unfollow is tested before follow, so a list holding both shows the active icon. pending
        // is tested last, and null actions or actions with none of the three entries hide the
        // icon.
        if (subject.actions != null && subject.actions.contains("unfollow")) {
            followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_follow_subject));
            followIcon.setVisibility(View.VISIBLE);

        }
        else if (subject.actions != null && subject.actions.contains("follow")) {
            followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.follow_inactive));
            followIcon.setVisibility(View.VISIBLE);

        } else if (subject.actions != null && subject.actions.contains("pending")) {
            followIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawable_pending_request));
            followIcon.setVisibility(View.VISIBLE);
        } else {
            followIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only one case opens the certificate dialog: a non-null request and tag, plus an Exception
     * whose message contains "No peer certificate". Every other case posts followFailedWhat with
     * the request as msg.obj.
     */
    @Override
    public void onRequestFailed(Object result, IURLRequest request) {

        // handle certificate errors
        if (result != null && request != null && request.getRequestTag() != null) {

            // The cast relies on the task reporting its failures as Exception objects.
            Exception exception = (Exception)result;
            if (exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate"))
            {
                // remember which action failed
                action = request.getRequestTag();
                // fire the request after permission is granted
                handler.sendEmptyMessage(certErrorWhat);
                return;
            }
        }
        // any other failure hides the spinner and tells the user
        handler.obtainMessage(followFailedWhat, request).sendToTarget();
    }

    /**
     * Only a 200 or 201 status rewrites subject.actions and posts the success message. Any other
     * status posts nothing, so handler makes no change.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {

        IResponse response = request.getResponse();
        Message msg = new Message();

        if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
            // update the user's actions after the server confirmed the request
            if (request.getRequestTag().equals("follow")) {
                subject.actions.remove("subscribe");
                subject.actions.remove("unsubscribe");
                subject.actions.remove("follow");

                if (subject.privateProfile) {
                    subject.actions.add("pending");
                }
                else {
                    subject.actions.add("unfollow");
                }
            }
            else if (request.getRequestTag().equals("unfollow")) {
                // An unfollow resets the list to just follow and drops every other entry.
                subject.actions.clear();
                subject.actions.add("follow");
            }
            // The message is posted after the list changes, so updateFollowState inside handler
            // sees the new state.
            handler.sendEmptyMessage(followSuccessWhat);
        }
    }
}

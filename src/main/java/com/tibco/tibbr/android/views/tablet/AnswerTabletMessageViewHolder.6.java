package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class AnswerTabletMessageViewHolder implements IRequestDelegate {
    final int firstAction;
    public TextView commentText;
    /**
     * Static, so every instance shares one current message, and sendPutRequest uses whichever
     * message was assigned last. It must be set before a request is sent.
     */
    static Message2 currentMessage;
    private Handler handler;
    private int codeFirst;
    private int codeSecond;
    private int codeThird;
    private int codeFourth;
    private int codeFifth;
    private int codeSixth;
    private int codeSeventh;
    transient Context context;

    /**
     * Sends a PUT request for the current message with the show-message action.
     */
    protected final void sendPutRequest(boolean cacheable) {
    	String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageUrl(currentMessage.id));

        FormSubmitTask task = new FormSubmitTask(context);
        task.cacheable = cacheable;
        task.httpMethod = "PUT";
        task.delegate = this;
        task.execute(url, null, AppConstants.showMessageAction);
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        Message message = new Message();
        // Code 8 is sent on every failure before any check, so the handler hears about failures
        // even when the error or the action is null.
        message.what = 8;
        handler.sendMessage(message);
        // Only failures whose exception message contains "No peer certificate" also get a
        // per-action code from the codeFirst to codeSeventh fields. Other failures send 8 alone.
        if (error != null && request != null && request.getAction() != null) {
            // The error is cast to Exception, so callers must pass an Exception or null here.
            if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals("star")) {
                handler.sendEmptyMessage(codeFirst);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals("unstar")) {
                handler.sendEmptyMessage(codeSecond);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals(context.getResources().getString(R.string.delete_message_button))) {
                handler.sendEmptyMessage(codeThird);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals(context.getResources().getString(R.string.like_message_text))) {
                handler.sendEmptyMessage(codeFourth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals(context.getResources().getString(R.string.unlike_message_text))) {
                handler.sendEmptyMessage(codeFifth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals(AppConstants.hideMessageAction)) {
                handler.sendEmptyMessage(codeSixth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getAction().equals(AppConstants.showMessageAction)) {
                handler.sendEmptyMessage(codeSeventh);
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

        Message message = new Message();
        // Several actions are compared against localized string resources. The requester must set
        // them from the same resources, or they will not match here.
        Resources r = context.getResources();
        // Unlike the failure path, this one assumes the action is non-null.
        String action = request.getAction();
        // Handler codes: delete 0, like 1, unlike 2, star 5, unstar 6, hide 9, show 10, vote up
        // 11, accept 12, unaccept 13. Any other action sends nothing.
        if (action.equals("star")) {
            message.what = 5;
            handler.sendMessage(message);
        } else if (action.equals("unstar")) {
            message.what = 6;
            handler.sendMessage(message);
        } else if (action.equalsIgnoreCase("googlereversegeocoder")) {
            // reverse geocoder results need no handler message
        } else if (request.getAction().equals(
                r.getString(R.string.delete_message_button))) {
            message.what = 0;
            handler.sendMessage(message);
        } else if (request.getAction().equals(
                r.getString(R.string.like_message_text))) {
            message.what = 1;
            handler.sendMessage(message);
        } else if (request.getAction().equals(
                r.getString(R.string.unlike_message_text))) {
            message.what = 2;
            handler.sendMessage(message);
        } else if (request.getAction().equals(AppConstants.hideMessageAction)) {

            message.what = 9;
            handler.sendMessage(message);
        } else if (request.getAction().equals(AppConstants.showMessageAction)) {

            message.what = 10;
            handler.sendMessage(message);
        } else if (request.getAction().equals(
                r.getString(R.string.voteup_action_text))) {

            message.what = 11;
            handler.sendMessage(message);

        } else if (request.getAction().equals(
                r.getString(R.string.voteup_action_text))) {

            message.what = 11;
            handler.sendMessage(message);

        } else if (request.getAction().equals(
                r.getString(R.string.answer_accept_action))) {

            message.what = 12;
            handler.sendMessage(message);

        } else if (request.getAction().equals(
                r.getString(R.string.answer_unaccept_action))) {

            message.what = 13;
            handler.sendMessage(message);

        }
    }

    /**
     * Keeps the normal URLSpan click behaviour and only drops the underline.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // This runs after super, which turns the underline on, so this setting is the one that
            // holds.
            ds.setUnderlineText(false);
        }
    }
}

/*
 * Fetches one message by URL on a background thread and, on success, opens a reply screen for it.
 * doInBackground builds a GET UrlRequest and gives it this object. The onRequestFinished and
 * onRequestFailed overrides record either the parsed Message2 or a StatusInfo error in fields.
 * onPostExecute reads those fields on the UI thread: an error becomes a toast, while a message is
 * marked read, put in the shared messageCache and passed by id to UIReplyScreen, or to
 * UIScreenSingleReply when singleReply is set.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationReplyTask extends AsyncTaskBase implements IRequestModel {
    private TibbrUtils logger;
    private StatusInfo error = null;
    private Context context;
    private String url = null;
    public Message2 message;
    public IRequestDelegate delegate;
    public boolean singleReply = false;
    /**
     * Shared by all instances; onPostExecute empties it and stores only the latest message under
     * its id, the same id put in the screen's extras.
     */
    public static HashMap messageCache = new HashMap();
    public boolean cacheEnabled;
    private int requestCode;
    private String action;

    public NotificationReplyTask(Context context, String action) {      
        this.context = context;
        this.logger = new TibbrUtils(context);
        this.action = action;
    }   

    @Override
    public final void setStatus(int priority) {
        this.requestCode = priority;
    }

    @Override
    protected final Object doInBackground(Object[] arg0) {
        return sendRequest(arg0);
    }

    @Override
    protected final void onPostExecute(Object result) {

        // sendRequest always returns null, so result is null and the Void cast cannot fail.
        super.onPostExecute((Void) result);

        if (this.error != null) {  

            // Errors whose text contains No peer certificate are kept from the user, and a null
            // message, left when building the error text threw, shows nothing.
            if (this.error.message != null
                    && !this.error.message.contains("No peer certificate")) 
                Toast.makeText(context, this.error.message, Toast.LENGTH_SHORT).show();

        } else if (this.singleReply == false) {

            // If the body was null or the Message2 constructor threw, message stays null, so no
            // screen opens and the delegate is not called.
            if (this.message != null) {
                this.message.readState = "read";
                this.message.flags = 0;
                messageCache.clear();
                messageCache.put(this.message.id, this.message);
                Intent replyScreen = new Intent(context, UIReplyScreen.class);
                Bundle intentBundle = new Bundle();
                intentBundle.putInt("messageId", this.message.id);
                intentBundle.putString("screen", "UINotificationScreen");
                // Only this exact action string sets the isReplyToReplyFromSingleReplyScreen
                // extra; a null action skips it.
                if (this.action != null && this.action.equals("com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN")) {
                    replyScreen.putExtra("isReplyToReplyFromSingleReplyScreen", true);
                }
                replyScreen.putExtras(intentBundle);
                context.startActivity(replyScreen);            

                if (delegate != null) {
                    delegate.onRequestFinished(null);
                }
            } 
        } else {

            if (this.message != null) {
                this.message.readState = "read";
                this.message.flags = 0;
                messageCache.clear();
                messageCache.put(this.message.id, this.message);
                Intent replyScreen = new Intent(context, UIScreenSingleReply.class);
                Bundle intentBundle = new Bundle();
                intentBundle.putInt("messageId", this.message.id);
                // Unlike the other branch, the single-reply screen also receives the parent
                // message id.
                intentBundle.putInt("parentId", this.message.parentId);
                // Pass String to show the context from where this class is
                // calling
                intentBundle.putString("screen", "UINotificationScreen");
                replyScreen.putExtras(intentBundle);
                context.startActivity(replyScreen);

                if (delegate != null) {
                    delegate.onRequestFinished(null);
                }
            }       
        }
    }

    private Void sendRequest(Object[] arg0) {

        try {
            error = null;
            this.url = (String)arg0[0];
            ResponseParser parser = new ResponseParser();
            UrlRequest request = new UrlRequest(url, this, this.context);

            // With certificate validation on, connection reuse follows cacheEnabled; with it off,
            // keepAlive is always true.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = this.cacheEnabled;

            } else {
                request.keepAlive = true;
            }

            try {
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = parser;
                request.cacheable = false;
                request.execute();
            } catch (Exception ex) {
                Logger.getLogger(NotificationReplyTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception ex) {
            // The outer catch covers the cast of arg0[0] and request construction; either way the
            // method returns null and onPostExecute acts on whatever fields were set.
            Logger.getLogger(NotificationReplyTask.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

        IResponse response = request.getResponse();
        // A null body sets neither error nor message, so onPostExecute does nothing.
        JSONObject resultJson = (JSONObject)response.getBody();

        if (resultJson != null) {
            if (!(response.getStatusCode() == 200 || response
                    .getStatusCode() == 201)) {

                String resultString = null;

                // The error text is chosen in order. A 404 with an error key gives the not-found
                // string. Any other error key gives its own text, or the generic string if that
                // text is blank. No error key gives the generic string. For example, status 403
                // with {"error":"Denied"} yields Denied, while a 404 without an error key yields
                // the generic string.
                try {
                    if (!resultJson.isNull("error") && response.getStatusCode() == 404) {
                        resultString = context.getResources().getString(R.string.no_message_found_text);

                    } else if (!resultJson.isNull("error")) {
                        if (resultJson.getString("error").toString()
                                .trim().length() > 0) {
                            resultString = resultJson.getString("error");
                        } else {
                            resultString = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        }

                        logger.sendDebugReport(resultString);
                    } else {

                        resultString = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        logger.sendDebugReport(resultString);
                    }

                    // The delegate receives the request object in both the error and request
                    // positions.
                    if (this.delegate != null) {
                        this.delegate.onRequestFailed(request, request);
                    }
                } catch (Exception ex) {
                    logger.sendDebugReport(ex.toString());
                    ex.printStackTrace();
                }

                // The error is recorded even if the block above threw, in which case its message
                // is null and no toast appears.
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = resultString;

                this.error = errorInfo;
            } else {
                try {
                    // Status 200 or 201 builds the message; a constructor failure is only printed,
                    // leaving message null.
                    this.message = new Message2(resultJson, context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }       
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

        if (error != null) {    
            Exception exception = (Exception)error;

            // Certificate errors keep their raw text so onPostExecute can recognise and suppress
            // them; every other failure, including a null error, gets the generic string, and all
            // use status -1.
            if(exception != null && exception.getMessage() != null 
                    && exception.getMessage().contains("No peer certificate")){
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = -1;
                errorInfo.message = exception.getMessage();
                this.error = errorInfo;

            } else {
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = -1;
                errorInfo.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                this.error = errorInfo;
            }
        } else {
            StatusInfo errorInfo = new StatusInfo();
            errorInfo.statusCode = -1;
            errorInfo.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
            this.error = errorInfo;
        }

        // String.valueOf turns a null error into the text null.
        logger.sendDebugReport(String.valueOf(error));

        if (this.delegate != null) {
            this.delegate.onRequestFailed(error, request);
        }
    }
}

/*
 * Fetches one message by URL on a background thread and hands the parsed Message2 back through a
 * delegate and a ResponseCallback rather than opening a screen. doInBackground sends a GET
 * UrlRequest that is given this object. onRequestFinished stores either the message or a
 * StatusInfo error, and onRequestFailed stores an error. onPostExecute turns those fields into a
 * toast or the callbacks on the UI thread. Both delegate and callback are optional public fields,
 * read only after the request completes.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ResponseCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class RequestTask extends AsyncTask implements IRequestModel {

    private StatusInfo error = null;
    private Context context;
    private String url = null;
    private Message2 message;
    private TibbrUtils logger;
    public IRequestDelegate delegate;
    public ResponseCallback callback;
    public boolean cacheEnabled;
    private int requestCode;

    /**
     * The logger is supplied by the caller and used for debug reports on the failure paths.
     */
    public RequestTask(TibbrUtils logger, Context context) {
        this.logger = logger;
        this.context = context;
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

        // result is always null because sendRequest returns null, so the Void cast cannot fail.
        super.onPostExecute((Void) result);

        if (this.error != null) {

            // Certificate errors, and errors whose message stayed null, produce no toast.
            if (this.error.message != null
                    && !this.error.message.contains("No peer certificate")) {
                Toast.makeText(this.context, this.error.message, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (this.message != null) {
                this.message.readState = "read";
                this.message.flags = 0;

                // Only reached when message was built and no error was recorded. The delegate gets
                // null instead of a request, and the callback receives the message marked read
                // with flags cleared.
                if (delegate != null) {
                    delegate.onRequestFinished(null);
                }
                if (callback != null) {
                    callback.onResult(message);
                }
            }
        }
    }

    private Void sendRequest(Object[] arg0) {

        error = null;

        // Unlike NotificationReplyTask there is no outer try here, so a first argument that is not
        // a String throws out of doInBackground.
        this.url = (String)arg0[0];
        ResponseParser parser = new ResponseParser();
        UrlRequest request = new UrlRequest(url, this, context);

        // keepAlive follows cacheEnabled only when certificate validation is on; otherwise it is
        // forced true.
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

        return null;
    }

    @Override
    public final void onRequestFailed(Object error, IURLRequest request) {

        if (error != null) {
            Exception exception = (Exception)error;

            // A No peer certificate failure keeps its raw text, which onPostExecute then keeps
            // from the toast. Every other failure, and a null error, gets the generic string, and
            // all use status -1.
            if(exception.getMessage() != null && exception.getMessage().contains("No peer certificate")){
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

        // A null error is reported as the text null.
        logger.sendDebugReport(String.valueOf(error));

        if (delegate != null) {
            delegate.onRequestFailed(error, request);
        }

    }

    @Override
    public final void onRequestFinished(IURLRequest request) {

        IResponse response = request.getResponse();
        JSONObject resultJson = (JSONObject)response.getBody();

        // A null body leaves both fields unset, so onPostExecute shows nothing and calls nothing.
        if (resultJson != null) {
            if (! (response.getStatusCode() == 200 || response.getStatusCode() == 201)) {

                String resultString = null;

                try {
                    // Same selection as the notification task: a 404 with an error key gives the
                    // not-found string, a non-blank error key gives its text, and a blank or
                    // missing one gives the generic string. For example, 500 with {"error":"  "}
                    // yields the generic string.
                    if (!resultJson.isNull("error") && response.getStatusCode() == 404) {
                        resultString = context.getResources().getString(R.string.no_message_found_text);

                    } else if (!resultJson.isNull("error")) {

                        if (resultJson.getString("error").trim().length() > 0) {
                            resultString = resultJson.getString("error"); 
                        } else {
                            resultString = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        }

                        logger.sendDebugReport(resultString);
                    } else {

                        resultString = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        logger.sendDebugReport(resultString);
                    }

                    if (this.delegate != null) {
                        // Here the delegate receives a new Exception carrying the chosen text.
                        this.delegate.onRequestFailed(new Exception(resultString), request);
                    }
                } catch (Exception ex) {
                    logger.sendDebugReport(ex.toString());
                    ex.printStackTrace();
                }

                // Set even when the block above threw, so error may hold a null message.
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = resultString;
                this.error = errorInfo;
            } else {
                try {
                    // A failing constructor leaves message null, so onPostExecute calls neither
                    // delegate nor callback.
                    message = new Message2(resultJson, context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

}

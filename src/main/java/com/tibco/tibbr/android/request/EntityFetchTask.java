/*
 * Fetches one message entity with a GET request and turns a 200 or 201 JSON reply into a Message2
 * model held in model. doInBackground hands its URL and payload to runRequest, which builds a
 * UrlRequest with this task as its callback target; the outcome then comes back through
 * onRequestFinished or onRequestFailed. Those callbacks pass the outcome on to delegate and record
 * any failure in error, which onPostExecute reads to show a short toast. runRequest clears error
 * before each request, so a toast only ever shows a failure from the current run.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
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
import com.raweng.async.AsyncTaskBase;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EntityFetchTask extends AsyncTaskBase implements IRequestModel {

    public static HashMap cache = new HashMap();
    private int requestCode;
    public IRequestDelegate delegate;
    public boolean cacheable;
    public Message2 model;
    /**
     * Failure of the latest request, set by the callbacks and read by onPostExecute; it stays null
     * when the request succeeds.
     */
    private StatusInfo error = null;
    private Context context;
    private String url = null;
    public boolean hasData = false;
    String payload = null;
    private TibbrUtils logger;

    public EntityFetchTask(Context context) {
        super();
        this.context = context;
        logger = new TibbrUtils(context);
    }

    /**
     * params[0] is the URL and params[1] is the text set as the request's resultText; both are
     * cast to String, so a value of another type throws, is only logged, and leaves error null
     * with no toast.
     */
    private Void runRequest(final Object... params) {
        try {
            this.error = null;

            url = (String) params[0];
            payload = (String) params[1];
            ResponseParser response = new ResponseParser();
            UrlRequest request = new UrlRequest(url, this, this.context);
            // With SSL certificate validation on, the connection is kept alive only for cacheable
            // tasks; with validation off, keep-alive is always on.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = cacheable;
            } else {
                request.keepAlive = true;
            }

            try {

                request.headers = TibbrUtils.getDefaultHeaders();

                request.method = "GET";
                request.response = response;
                request.resultText = payload;
                // Response caching is off for this fetch even when the task is marked cacheable;
                // that flag only affects keep-alive here.
                request.cacheable = false;
                request.execute();
            } catch (final Exception e) {
                Logger.getLogger(EntityFetchTask.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (final Exception e) {
            Logger.getLogger(EntityFetchTask.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return runRequest(params);
    }

    @Override
    public final void setStatus(final int code) {
        this.requestCode = code;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        super.onPostExecute((Void) result);
        // Certificate errors, whose message contains "No peer certificate", are recorded but never
        // toasted; every other non-null message is shown.
        if ((this.error != null) && (this.error.message != null)) {

            if (!(this.error.message.contains("No peer certificate"))) {
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onRequestFailed(final Object error, final IURLRequest request) {
        if (error != null) {
            final Exception ex = (Exception) error;

            if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")) {
                final StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = -1;
                errorInfo.message = ex.getMessage();

                this.error = errorInfo;
            } else {
                final StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = -1;
                errorInfo.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);

                this.error = errorInfo;
            }
        } else {
            final StatusInfo errorInfo = new StatusInfo();
            errorInfo.statusCode = -1;
            errorInfo.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);

            this.error = errorInfo;
        }
        logger.sendDebugReport(String.valueOf(error));
        if (this.delegate != null) {
            this.delegate.onRequestFailed(error, request);
        }
    }

    @Override
    public void onRequestFinished(final IURLRequest request) {
        // Success builds the model and tells the delegate the request finished; any other status,
        // or a null body, is mapped to a message, stored in error with the response's status, and
        // sent to the delegate as a failure.
        String errorMessage = null;
        final IResponse response = request.getResponse();
        final JSONObject json = (JSONObject) response.getBody();
        if (json != null) {
            if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {

                try {
                    // If Message2 construction throws, the stack trace is printed, model keeps its
                    // previous value, and the delegate is still told the request finished.
                    this.model = new Message2(json, context);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                if (delegate != null) {
                    delegate.onRequestFinished(request);
                }
            } else {
                try {

                    // Message choice for a failing status: 404 with an error key gives the
                    // not-found string; any other error key gives its text, or the generic string
                    // if that text is blank; no error key gives the generic string. For example,
                    // status 500 with {"error":"Access denied"} yields "Access denied", which
                    // reaches the delegate inside an Exception and is shown in the toast.
                    if ((!json.isNull("error") && response.getStatusCode() == 404)) {
                        errorMessage = context.getResources().getString(R.string.no_message_found_text);
                    } else if ((!json.isNull("error"))) {
                        if (json.getString("error").toString().trim().length() > 0) {
                            errorMessage = json.getString("error");
                        } else {
                            errorMessage = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        }
                        logger.sendDebugReport(errorMessage);
                    } else {
                        errorMessage = context.getResources().getString(R.string.alert_tib_deleted_error_text);
                        logger.sendDebugReport(errorMessage);
                    }

                    if (delegate != null) {
                        delegate.onRequestFailed(new Exception(errorMessage), request);
                    }

                } catch (final Exception ex) {
                    // When a JSON read fails here the delegate hears nothing, but error is still
                    // set below with whatever message was chosen so far; a null message means no
                    // toast.
                    logger.sendDebugReport(ex.toString());
                    ex.printStackTrace();
                }

                final StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = errorMessage;

                this.error = errorInfo;
            }
        } else {
            // A null body counts as a failure whatever the status code, and the delegate gets null
            // as the error rather than an exception.
            final StatusInfo errorInfo = new StatusInfo();
            errorInfo.statusCode = response.getStatusCode();
            errorInfo.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
            this.error = errorInfo;
            if (delegate != null) {
                delegate.onRequestFailed(null, request);
            }
        }
    }
}

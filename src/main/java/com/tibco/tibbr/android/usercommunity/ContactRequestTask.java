package com.tibco.tibbr.android.usercommunity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.MessageRequest;
import com.tibco.tibbr.android.request.SubjectRequestModel;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * GET task with the delegate fixed at construction, default headers, no caching, and JSON error
 * handling in onRequestFinished.
 */
public final class ContactRequestTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    private IRequestDelegate delegate;
    private int retryCount;
    private StatusInfo result = null;

    private String url = null;
    private String path;
    public boolean useSsl;
    private Context context;
    private TibbrUtils logger;

    public ContactRequestTask(final Context context, final IRequestDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        logger = new TibbrUtils(this.context);
    }

    /**
     * Makes a GET request to the URL and path given as the first two
     * parameters.
     */
    @Override
    protected final Object doInBackground(final Object... params) {

        try {
            // Reset on every run so onPostExecute shows only this run's message.
            result = null;

            /**
             * Assign the parameters to the respective strings
             */
            this.url = (String) params[0];
            // params[0] is the base URL and params[1] the path used as the request's resultText.
            this.path = (String) params[1];
            final ResponseParser parser = new ResponseParser();

            final UrlRequest request = new UrlRequest(this.url, ContactRequestTask.this, this.context);
            // With certificate validation on, keep-alive follows useSsl; with it off, keep-alive
            // is always on.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = useSsl;
            } else {
                request.keepAlive = true;
            }

            try {

                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.resultText = this.path;
                request.response = parser;
                // Responses are never cached, so each run fetches fresh data.
                request.cacheable = false;

                request.execute();
            } catch (Exception e) {
                Logger.getLogger(SubjectRequestModel.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (Exception ex) {
            // Exceptions are only logged; the delegate is not told from here.
            Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Always null; onPostExecute ignores its argument and reads result, which the callbacks
        // fill in.
        return null;
    }

    /**
     * Overriding the super class onPreExecute method to check for the network
     * availability prior to performing the request.
     */
    @Override
    protected final void onPreExecute() {
        /**
         * Get the connectivity manager object.
         */
        final ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        /**
         * Get the active network information from connectivity manager.
         */
        final NetworkInfo network = connectivity.getActiveNetworkInfo();

        /**
         * Checks the network state is in available state or not.
         */
        if (network == null) {
            /**
             * Displays a network status Toast message if the network is not
             * available.
             */
            Toast.makeText(
                    context,
                    context.getString(R.string.no_internet_connection_error_text),
                    Toast.LENGTH_SHORT).show();

            /**
             * Cancel the current execution task.
             */
            cancel(true);
        }
    }

    /**
     * Sets the retry count.
     */
    @Override
    public final void setStatus(final int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Shows the error message of the request unless it is a missing peer
     * certificate error.
     */
    @Override
    protected final void onPostExecute(final Object response) {
        // A toast appears only when a callback stored a non-null message.
        if ((this.result != null) && (this.result.message != null)) {
            // Messages containing "No peer certificate" are never shown to the user.
            if (!result.message.contains("No peer certificate")) {
                Toast.makeText(context, this.result.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRequestFailed(final Object e, IURLRequest request) {
            // result is set before the delegate is called, so onPostExecute can still show the
            // message.
            this.result = new StatusInfo();
            this.result.statusCode = -1;
            this.result.message = ((Exception) e).getLocalizedMessage();
            
       // The delegate hears only about non-null errors.
       if (e != null) {
                this.delegate.onRequestFailed(e, request);
            }
        logger.sendDebugReport(e.toString());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRequestFinished(IURLRequest request) {
        final IResponse response = request.getResponse();
        // The parsed result must be a JSONObject; null means no JSON body, and then status
        // 200 or 201 reaches the delegate as success, while any other status is reported as failed.
        final JSONObject jsonObjectResult = (JSONObject) response.getBody();
        if (jsonObjectResult == null) {
            if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                delegate.onRequestFinished(request);
            } else {
                delegate.onRequestFailed(String.valueOf(response.getStatusCode()), request);
            }
        } else {
            // A JSON body with neither an "error" nor an "errors" key reaches the delegate as success
            // when the status is 200 or 201, and leaves a null message, so no toast follows.
            String errorMessage = null;
            try {
                // Two error shapes are handled: a top-level "error" string, or an "errors" object
                // holding an "error" string.
                if (!jsonObjectResult.isNull("error")) {
                    errorMessage = jsonObjectResult.getString("error");
                    if (delegate != null)
                        delegate.onRequestFailed(errorMessage, request);
                    logger.sendDebugReport(errorMessage);
                } else if (!jsonObjectResult.isNull("errors")) {
                    errorMessage = jsonObjectResult.getJSONObject("errors").getString("error");
                    if (delegate != null)
                        delegate.onRequestFailed(errorMessage, request);
                    logger.sendDebugReport(errorMessage);
                } else if (delegate != null && (response.getStatusCode() == 200 || response.getStatusCode() == 201)) {
                    delegate.onRequestFinished(request);
                }
            } catch (Exception e) {
                // Malformed error JSON is reported; errorMessage keeps whatever was read before
                // the failure.
                logger.sendDebugReport(e.toString());
                e.printStackTrace();
            }
            // Set for every JSON body, carrying the HTTP status and the extracted message, which
            // is null when there is no error key.
            this.result = new StatusInfo();
            this.result.statusCode = response.getStatusCode();
            this.result.message = errorMessage;
        }
    }

}

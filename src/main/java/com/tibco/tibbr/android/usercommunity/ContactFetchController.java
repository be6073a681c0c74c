package com.tibco.tibbr.android.usercommunity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * Runs one GET on a background thread and forwards the outcome to the delegate; it also receives
 * the callbacks of the UrlRequest it builds.
 */
public class ContactFetchController extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    IRequestDelegate delegate;
    public boolean useSsl;
    /**
     * Int retry count.
     */
    private int retryCount;
    /**
     * Status Information request result.
     */
    private StatusInfo result = null;
    /**
     * Last error received during the request.
     */
    Object lastError = null;
    /**
     * URL to which the request is submitted.
     */
    private String url = null;
    String path = null;
    private Context context;
    /**
     * Reference to this instance, handed to UrlRequest so the request reports back here.
     */
    final ContactFetchController self;
    private TibbrUtils logger;

    public ContactFetchController(final Context context) {
        this.context = context;
        self = ContactFetchController.this;
        logger = new TibbrUtils(this.context);
    }

    /**
     * The doInBackground function makes a GET request to the given URL and
     * path.
     */
    @Override
    protected final Object doInBackground(final Object... params) {
        try {
            // Reset on every run so a failure status from an earlier run does not carry over.
            result = null;

            /**
             * Assign the parameters to the respective strings.
             */
            this.url = (String) params[0];
            // params[0] is the base URL and params[1] the path used as the request's resultText; a
            // missing or non-String param is caught by the outer catch and only logged.
            this.path = (String) params[1];

            /**
             * Stop if the operation was cancelled.
             */
            if (isCancelled()) {

                /**
                 * This is a cancel check point.
                 */
                onRequestFailed("", null);
                return null;
            }
            // Reached only when the task was not cancelled, for example by onPreExecute finding no
            // active network.
            final ResponseParser parser = new ResponseParser();
            final UrlRequest request = new UrlRequest(this.url, self, this.context);

            // With certificate validation on, keep-alive follows useSsl; with it off, keep-alive
            // is always on.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = useSsl;
            } else {
                request.keepAlive = true;
            }

            try {
                final HeaderGroup group = new HeaderGroup();
                group.addHeader(new BasicHeader("Content-Type",
                        "application/json"));
                group.addHeader(new BasicHeader("client_key",
                        AppSettings.getClientKey()));
                group.addHeader(new BasicHeader("Accept-Encoding",
                        "gzip"));
                group.addHeader(new BasicHeader("User-Agent",
                        AppSettings.getUserAgent()));
                // The auth_token header is sent only when an active access token is set.
                if (AppSettings.getActiveAccessToken() != null) {
                    group.addHeader(new BasicHeader("auth_token",
                            AppSettings.getAuthToken()));
                }
                request.headers = group.getAllHeaders();
                request.method = "GET";
                request.response = parser;
                request.resultText = this.path;
                // Responses of this request may be cached, unlike ContactRequestTask, which turns
                // caching off.
                request.cacheable = true;

                request.execute();
                
            } catch (Exception e) {
                // Failures while building or sending the request are only logged; the delegate is
                // not told from here.
                Logger.getLogger(ContactFetchController.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (Exception ex) {
            Logger.getLogger(ContactFetchController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Always null; results reach callers only through the delegate callbacks.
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
     * {@inheritDoc} 
     */
    @Override
    public final void setStatus(final int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * {@inheritDoc}
     */
     
    @Override
    public void onRequestFailed(final Object e,
            final IURLRequest request) {
        // Delegate notification is optional; the failure status below is recorded whether or not a
        // delegate is set.
        if (delegate != null)
            delegate.onRequestFailed(e, request);
            this.result = new StatusInfo();
            // -1 marks a failure raised locally rather than an HTTP status.
            this.result.statusCode = -1;
            this.result.message = (e instanceof Exception) ? ((Exception) e).getLocalizedMessage() : String.valueOf(e);
            this.lastError = e;
            logger.sendDebugReport(e.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestFinished(final IURLRequest request) {
        // A request that finishes after cancellation is reported as a failure instead of being
        // passed on.
        if (isCancelled()) {
            /**
             * This is a cancel check point.
             */
            onRequestFailed(new Exception(""), request);
        } else {
            // Requires a delegate to be set by the time the request finishes.
            delegate.onRequestFinished(request);
        }
    }
}

/*
 * Fetches a named resource with a GET that carries a caller-supplied auth token in place of any
 * default one, and reports the outcome to a delegate. doInBackground reads the URL, token and
 * request name from its arguments and builds a cacheable, keep-alive UrlRequest whose callbacks
 * return to this object. onRequestFinished passes 200 and 201 responses to the delegate as
 * successes and turns every other status into one onRequestFailed carrying the server's error
 * text. onRequestFailed records the failure in lastError before forwarding it. onPreExecute
 * reports a missing network to the delegate and cancels.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

public class RequestTask2 extends AsyncTaskBase<Object, Integer, Object>
                                implements IRequestModel {

    private Context context;
    /**
     * Holds the latest failure with statusCode -1, and is cleared at the start of each
     * doInBackground run.
     */
    private StatusInfo lastError = null;
    public boolean enabled;
    Object result = null;

    public IRequestDelegate delegate;

    private int priority;

    private String url = null;

    private String requestName = null;
    private String authToken = null;
    private String cacheKey = null;

    final RequestTask2 self;
    
    private TibbrUtils logger;

    public RequestTask2(Context context) {
        this.context = context;
        this.self = this;
        logger = new TibbrUtils(context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Expects params[0] URL, params[1] auth token and params[2] request name, all Strings. A
        // cast failure or a short array is only logged by the outer catch and produces no delegate
        // callback.
        try {
            this.lastError = null;
            this.url = (String) params[0];
            this.authToken = (String) params[1];
            this.requestName = (String) params[2];
            // A cancelled task still reports a failure, with an empty string as the response, so
            // the delegate hears back either way.
            if(!isCancelled()) {
                UrlRequest request;
                ResponseParser response = new ResponseParser();
                request = new UrlRequest(this.url,this,context);
                try {
                    HeaderGroup headers = new HeaderGroup();
                    // Working on a HeaderGroup built from the defaults lets one header be swapped
                    // while the others keep their order.
                    headers.setHeaders(TibbrUtils.getDefaultHeaders());
                    // Only the first auth_token header is removed. The caller's token is then
                    // appended, so with one default token the request carries only the caller's.
                    if (headers.containsHeader("auth_token")) {
                        Header headerToRemove = headers.getFirstHeader("auth_token");
                        headers.removeHeader(headerToRemove);
                    }
                    headers.addHeader(new BasicHeader("auth_token", this.authToken));
                    request.headers = headers.getAllHeaders();
                    request.resultText = this.requestName;
                    request.method = "GET";
                    request.response = response;
                    request.cacheable = true;
                    request.keepAlive = true;
                    request.execute();
                } catch (Exception ex) {
                    Logger.getLogger(RequestTask2.class.getName()).log(Level.SEVERE, null, ex);
                    // Setup or execution errors become a failure with a null request, so delegates
                    // must accept a null IURLRequest.
                    onRequestFailed(ex, null);
                }
            } else {
                onRequestFailed("", null);
            }
        } catch (Exception ex) {
            Logger.getLogger(RequestTask2.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The delegate is called here without a null check, so it must be set before execute
        // whenever the device may be offline. It receives the localized no-connection text as a
        // String, not an Exception.
        if (ni == null) {
            this.delegate.onRequestFailed(context.getString(R.string.no_internet_connection_error_text), null);
            cancel(true);
        }
    }

    @Override
    public final void setStatus(int priority) {
        this.priority = priority;
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        StatusInfo status = new StatusInfo();
        status.statusCode = -1;
        // A non-Exception response uses toString, so the empty string from the cancelled path
        // gives an empty message.
        status.message = (response instanceof Exception) ? ((Exception)response).getLocalizedMessage() : response.toString();
        this.lastError = status;
        if (this.delegate != null) {
            this.delegate.onRequestFailed(response, request);
        }
        logger.sendDebugReport(response.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();
        int statusCode = response.getStatusCode();
        if (statusCode== HttpStatus.SC_OK || statusCode== HttpStatus.SC_CREATED ) {
            //Success
            if (this.delegate != null) {
                this.delegate.onRequestFinished(request);
            }
        } else {
            // Any other status expects a JSONObject body or null. The error text comes from error
            // or, failing that, from errors.error.
            JSONObject errorJSON = (JSONObject) response.getBody();
            String errorMessage = null;
            try {
                if (errorJSON != null && !errorJSON.isNull("error")) {
                        errorMessage = errorJSON.getString("error");
                        logger.sendDebugReport(errorMessage);
                } else if (errorJSON != null && !errorJSON.isNull("errors")) {
                        JSONObject errorItems = errorJSON.getJSONObject("errors");
                        errorMessage = errorItems.getString("error");
                        logger.sendDebugReport(errorMessage);
                } 
            } catch (Exception ex) {
                logger.sendDebugReport(ex.toString());
                ex.printStackTrace();
            }  
                    
            // Every other status reaches the delegate once, as a failure carrying the server's error
            // text (null when it sent none).
            if (this.delegate != null) {
                this.delegate.onRequestFailed(new Exception(errorMessage), request);
            }
        }
    }
}

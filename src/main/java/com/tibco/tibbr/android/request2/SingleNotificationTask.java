/*
 * Requests one page of shared items for a given URL and hands the outcome to a delegate.
 * doInBackground calls doRequest, which turns params[0] into a full people-connections URL for
 * page 1 and starts a UrlRequest, passing this task to it. onRequestFinished builds result from a
 * 200 or 201 body and forwards success to the delegate; every other outcome of a finished request
 * reaches delegate.onRequestFailed once, when a delegate is set. onRequestFailed handles transport
 * failures the same way and also records a -1 StatusInfo.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.SharedItems;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification task
 * 
 * 
 */
public class SingleNotificationTask extends AsyncTaskBase implements IRequestDelegate, IRequestModel {

    Context context;
    private StatusInfo error = null;
    /**
     * Public and assigned by the caller after construction; it receives both success and failure
     * outcomes.
     */
    public IRequestDelegate delegate;
    private String requestUrl = null;
    private int page;
    /**
     * Used only as the request's resultText; the request URL itself comes from params[0].
     */
    public String url;
    /**
     * Becomes the request's keepAlive flag only when SSL certificate validation is on.
     */
    public boolean cacheEnabled;
    private TibbrUtils utilities;
    /**
     * Filled from a 200 or 201 body, and already set when delegate.onRequestFinished is called.
     */
    public SharedItems result;

    /**
     * Notification task
     * 
     * @param context
     *            Task context
     * 
     */
    public SingleNotificationTask(Context context) {
        this.context = context;
        utilities = new TibbrUtils(context);
        this.context = context;
    }

    /**
     * Builds and executes the request; called from doInBackground().
     */
    private Void doRequest(Object... params) {
        try {
            error = null;
            requestUrl = (String) params[0];
            ResponseParser response = new ResponseParser();
            // params[0] is wrapped by ApiUrls.buildPeopleConnectionsUrl with page 1 and then made
            // absolute by buildFullUrl, so only the first page is ever requested.
            String finalUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPeopleConnectionsUrl(requestUrl,
                    1));
            UrlRequest request = new UrlRequest(finalUrl, this, context);
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = cacheEnabled;
            }
            else {
                request.keepAlive = true;
            }
            try {
                request.resultText = url;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = response;
                request.cacheable = false;
                request.execute();
            }
            catch (Exception ex) {
                // Configuration and execute exceptions are logged only; no StatusInfo is recorded
                // and the delegate is not notified from here.
                Logger.getLogger(SingleNotificationTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        catch (Exception ex) {
            Logger.getLogger(SingleNotificationTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return doRequest(params);
    }

    /**
     * Called before the task is executed. Can be used to display a 'progress'
     * indicator.
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void setStatus(int page) {
        this.page = page;
    }

    @Override
    public void onRequestFailed(Object exception, IURLRequest request) {
        // A transport failure is recorded with statusCode -1 and the exception's localized message
        // before the delegate is told; the cast requires an Exception.
        StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        errorInfo.message = ((Exception) exception).getLocalizedMessage();
        error = errorInfo;
        if (delegate != null) {
            delegate.onRequestFailed(exception, request);
        }
        utilities.sendDebugReport(exception.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();
        JSONObject json = (JSONObject) response.getBody();
        if (json != null) {
            if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                result = new SharedItems(json);
                this.delegate.onRequestFinished(request);
            }
            else {
                String errValue = null;
                // notified records whether an error text was found and reported, so the fallback
                // below sends a failure only when neither key yielded one, for instance when
                // reading "errors" throws.
                boolean notified = false;
                try {
                    if (!json.isNull("error")) {
                        errValue = json.getString("error");
                        notified = true;
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errValue), request);
                        }
                        utilities.sendDebugReport(errValue);
                    }
                    else if (!json.isNull("errors")) {
                        JSONObject jerrors = json.getJSONObject("errors");
                        errValue = jerrors.getString("error");
                        notified = true;
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errValue), request);
                        }
                        utilities.sendDebugReport(errValue);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = errValue;
                error = errorInfo;
                // Example: a 500 response with body {} has no error keys, so the delegate gets an
                // Exception whose message is "500".
                if (!notified && this.delegate != null) {
                    this.delegate.onRequestFailed(new Exception(String.valueOf(response.getStatusCode())), request);
                }
            }
        }
        else if (this.delegate != null) {
            this.delegate.onRequestFailed(new Exception(String.valueOf(response.getStatusCode())), request);
        }
    }

}

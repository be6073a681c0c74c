/*
 * Fetches one page of a list with a GET request and parses it into QuestionThread items, along
 * with the total entry and page counts the server reports. onPreExecute stops the task early when
 * no network is active, and doInBackground builds a UrlRequest with this task as its callback
 * target. onRequestFinished parses a 200 or 201 body with parseItems or maps an error body to a
 * StatusInfo, while onRequestFailed records failures that have no HTTP reply. Every outcome is
 * passed to delegate, and a 401 reply is forwarded through handler so the user is logged out.
 * Response caching is turned on for this fetch, unlike the other request tasks.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.QuestionThread;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedListFetchTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    /**
     * Items parsed from the last successful reply; null until one arrives.
     */
    public ArrayList<QuestionThread> items;
    private int requestCode;
    public IRequestDelegate delegate;
    public boolean cacheable;
    private StatusInfo error = null;
    /**
     * Raw error object of the latest failure, which may be an exception or a string.
     */
    Object lastFailure = null;
    private String url = null;
    String payload = null;
    private Context context;
    /**
     * Counts from the last reply that carried them; both start at -1 and are not reset between
     * replies, so a reply without a count keeps the previous value.
     */
    private int totalEntries = -1;
    final PagedListFetchTask self;
    private TibbrUtils logger;
    private final int unauthorizedStatus = 401;
    private int totalPages = -1;

    /**
     * Created while the task is constructed, so the no-argument Handler constructor binds it to
     * that thread's looper; logout therefore runs there rather than in the request callback.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);

            if (msg.what == unauthorizedStatus) {
                logger.logout(context);
            }
        }
    };

    public PagedListFetchTask(Context context) {
        this.context = context;
        self = this;
        logger = new TibbrUtils(this.context);
    }

    /**
     * Builds the item list from a page reply. Errors while reading the counts are only printed,
     * but a missing or malformed "items" array while totalEntries is positive throws a
     * RuntimeException, which onRequestFinished routes to onRequestFailed. For example,
     * {"total_entries":3,"total_pages":1,"items":[three objects]} gives three items and totalPages
     * 1, while {"total_entries":0} gives an empty list without touching "items".
     */
    private ArrayList<QuestionThread> parseItems(final JSONObject json) {
        ArrayList<QuestionThread> model = new ArrayList<QuestionThread>();

        try {
        	
        	try {
            // A missing total_entries throws here and also skips the total_pages read, because
            // both reads share this try block.
            if (json.getInt("total_entries") != -1) {
                totalEntries = json.getInt("total_entries");
            }
            if (!json.isNull("total_pages")) {
				totalPages = json.getInt("total_pages");
			}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

            // Items are read only when the stored total is positive, so a reply without
            // total_entries can still have its items parsed if an earlier reply set a positive
            // total.
            if (totalEntries > 0) {
                final JSONArray jsonItems = json.getJSONArray("items");
                for (int index = 0; index < jsonItems.length(); index++) {
                    final JSONObject q = jsonItems.getJSONObject(index);
                    QuestionThread item = new QuestionThread(q, context);
                    model.add(item);
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        
        return model;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        try {
            error = null;

            url = (String) params[0];
            payload = (String) params[1];
            // A task that is already cancelled sends no request and reports failure with an empty
            // string instead of an exception.
            if(!isCancelled())
            {
            final ResponseParser response = new ResponseParser();
            final UrlRequest request = new UrlRequest(url, this, context);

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
                request.cacheable = true;
                request.execute();

            } catch (final Exception e) {
                Logger.getLogger(PagedListFetchTask.class.getName()).log(Level.SEVERE, null, e);
            }
            }else{
            	onRequestFailed("", null);
            }
        } catch (final Exception e) {
            Logger.getLogger(PagedListFetchTask.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no network the delegate is told at once, with the no-connection message as a plain
        // string, and the task is cancelled.
        if (cm.getActiveNetworkInfo() == null) {
            delegate.onRequestFailed(context.getString(R.string.no_internet_connection_error_text), null);
            cancel(true);
        }
    }

    @Override
    public final void setStatus(final int code) {
        this.requestCode = code;
    }



    @Override
    public void onRequestFailed(final Object error, final IURLRequest request) {
        
        // The delegate is notified first; the failure is then kept in lastFailure and in error
        // with status -1.
        if(delegate != null) {
            delegate.onRequestFailed(error, request);
        }

        final StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        // Cancellation reports an empty string instead of an exception
        errorInfo.message = (error instanceof Exception) ? ((Exception) error).getLocalizedMessage() : String.valueOf(error);
        this.lastFailure = error;
        this.error = errorInfo;

        logger.sendDebugReport(error.toString());

    }

    @Override
    public void onRequestFinished(final IURLRequest request) {
        // After cancellation the reply is discarded and reported as a failure with an empty
        // string.
        if (!isCancelled()) {
            String errorMessage = null;
            
            final IResponse response = request.getResponse();
            final JSONObject json = (JSONObject) response.getBody();

            if (json != null) {
                if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
                    
                    try {
                        // Exceptions from parsing, or from the delegate's own finished callback,
                        // are routed to onRequestFailed.
                        items = parseItems(json);
                        if (delegate != null) {
                            delegate.onRequestFinished(request);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        onRequestFailed(e, request);
                    }
                } else {

                    try {
                        // A top-level "error" key takes precedence over a nested errors.error;
                        // when neither is present, errorMessage stays null and the delegate is
                        // told the request finished further down.
                        if ((!json.isNull("error"))) {
                            errorMessage = json.getString("error");

                            if (delegate != null) {
                                delegate.onRequestFailed(new Exception(errorMessage), request);
                            }

                            logger.sendDebugReport(errorMessage);
                        } else if ((!json.isNull("errors"))) {
                            errorMessage = json.getJSONObject("errors").getString(
                                    "error");

                            if (delegate != null) {
                                delegate.onRequestFailed(new Exception(errorMessage), request);
                            }
                            logger.sendDebugReport(errorMessage);
                        }
                    } catch (final Exception ex) {
                        logger.sendDebugReport(ex.toString());
                        ex.printStackTrace();
                    }

                    // error is recorded for every failing status that has a body, even when no
                    // message could be found.
                    final StatusInfo errorInfo = new StatusInfo();
                    errorInfo.statusCode = response.getStatusCode();
                    errorInfo.message = errorMessage;

                    error = errorInfo;
                   
                }
            }

            // A 401 reply triggers logout through handler whatever the body held, after the
            // delegate has been notified. For example, 401 with {"error":"Unauthorized"} sends a
            // failure to the delegate, records status 401, then logs the user out.
            if (request.getResponse() != null && request.getResponse().getStatusCode() == unauthorizedStatus) {
                handler.sendEmptyMessage(unauthorizedStatus);
            }
               
            // This runs only when the delegate has not been told yet: no body, or an error body
            // without a recognised error message.
            if (delegate != null && (json == null || (errorMessage == null
                    && response.getStatusCode() != 200 && response.getStatusCode() != 201))) {
                delegate.onRequestFinished(request);
            }
        } else {
            onRequestFailed("", request);
        }
    }

}

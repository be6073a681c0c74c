/*
 * Fetches a page of users with a background GET request to the URL passed as the first execute
 * parameter. doInBackground builds a UrlRequest with this object as its listener, and the request
 * reports back through onRequestFinished or onRequestFailed. Those callbacks fill entries and
 * totalEntries, or record lastError, and pass the result on to the delegate. onPostExecute then
 * shows lastError's message as a toast, unless the message contains "No peer certificate".
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request2.HeadersLoadTask;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventListRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
    
    /**
     * Written by both callbacks and read by onPostExecute. It is reset to null at the start of
     * each doInBackground run.
     */
    private StatusInfo lastError = null;
    /**
     * Taken from "total_entries" by parseEntries. If that key is missing, it keeps its earlier
     * value.
     */
    public int totalEntries;
    private Context context;
    private String requestUrl = null;
    IRequestDelegate delegate;
    private int pageIndex;
    final EventListRequest self;
    
    /**
     * Replaced only when a response with status 200 or 201 has a JSON body.
     */
    ArrayList<User> entries;
    
    String token;
    
    /**
     * Serves as the request's keepAlive flag only when AppSettings validates SSL certificates.
     * Otherwise keepAlive is always true.
     */
    public boolean useCache;
    
    private TibbrUtils errorLogger;
    
    
    
    public EventListRequest(Context context, IRequestDelegate delegate, String token) {
        this.context = context;
        this.self = this;
        this.delegate = delegate;
        this.errorLogger = new TibbrUtils(this.context);
        this.token = token;
    }
    
    /**
     * Reads total_entries first, then makes one User from each element of items. A JSONException
     * ends parsing and returns the users built so far. For example, if the third element is not an
     * object, two users come back. If total_entries is missing, the list is empty.
     */
    private ArrayList<User> parseEntries(JSONObject json) {
        ArrayList<User> loadedContent = new ArrayList<User>();
        
        JSONArray events;
        
        try {
            
             totalEntries = json.getInt("total_entries");
            
             events = json.getJSONArray("items");
            
            //iterating all entries and adding new object to list
            for (int i = 0; i < events.length(); i++) {
                User currentObject = new User(events.getJSONObject(i));
                loadedContent.add(currentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loadedContent;
        
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        try {
            
            lastError = null;
            // params[0] must be the URL string. A missing or non-string parameter throws, which
            // the outer catch logs before returning null.
            requestUrl = (String) params[0];
            
            
            ResponseParser parser = new ResponseParser();
            UrlRequest request = new UrlRequest(requestUrl, this, context);
            
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = useCache;
            } else {
                request.keepAlive = true;
            }
            
            try {
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = parser;
                // The token is passed to the request through its resultText field.
                request.resultText = token;
                request.cacheable  = false;
                // The request reports its outcome through this object's onRequestFinished or
                // onRequestFailed.
                request.execute();
            } catch (Exception ex) {
                Logger.getLogger(HeadersLoadTask.class.getName()).log (Level.SEVERE, null, ex);
            }
            
        } catch (Exception ex) {
            Logger.getLogger(HeadersLoadTask.class.getName()).log (Level.SEVERE, null, ex);
        }
        // The result is always null. The outcome is carried by lastError, entries and the delegate
        // calls.
        return null;
    }
    
    @Override
    public void setStatus(int page) {
        
        this.pageIndex = page;
        
    }
    
    @Override
    protected void onPostExecute(Object result) {
        
        if (lastError != null) {
            if (lastError != null && lastError.message != null) {
                // A null message is never shown, and neither is a message containing "No peer
                // certificate".
                if(!lastError.message.contains("No peer certificate")){
                    Toast.makeText(context, lastError.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        
    }
    
    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        
        StatusInfo info = new StatusInfo();
        // Failures recorded here use status code -1, while onRequestFinished stores the HTTP
        // status.
        info.statusCode = -1;
        Exception exception = (Exception)error;
        info.message = exception.getLocalizedMessage();
        
        lastError = info;
        if (error != null && delegate != null) {
            delegate.onRequestFailed(error, request);
        }
        // A debug report is sent for every failure, whether or not a delegate is set.
        this.errorLogger.sendDebugReport(error.toString());
    }
    
    /**
     * Called when the request finishes. Parses the entries on success,
     * otherwise reports and records the error.
     * 
     * @param request
     *            IURLRequest object
     */
    
    @Override
    public void onRequestFinished(IURLRequest request) {
        
        IResponse response = request.getResponse();
        JSONObject jsonResponse = (JSONObject) response.getBody();
        
        // A null body records nothing and calls no delegate, so lastError stays null and no toast
        // appears.
        if (jsonResponse != null) {
            // Only 200 and 201 count as success. For example, a 404 with {"error":"Not found"}
            // goes to the else branch: the delegate gets "Not found", and lastError gets status
            // 404 with that message.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK
                    || response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
            
            entries = parseEntries(jsonResponse);
            delegate.onRequestFinished(request);
            
            } else {
            String errorMessage = null;
            
            try {
                // "error" is checked before "errors". In the first branch the report is sent only
                // when a delegate exists.
                if (!jsonResponse.isNull("error")) {
                    errorMessage = jsonResponse.getString("error");
                    if (delegate != null) {
                        delegate.onRequestFailed(errorMessage, request);
                        errorLogger.sendDebugReport(errorMessage);
                    }
                } else if (!jsonResponse.isNull("errors")) {
                    // Reads the nested form {"errors":{"error":...}}.
                    errorMessage = jsonResponse.getJSONObject("errors")
                            .getString("error");
                    if (delegate != null) {
                        delegate.onRequestFailed(errorMessage, request);
                    }
                    errorLogger.sendDebugReport(errorMessage);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // lastError is set even when neither key is present. Its message is then null, so
            // onPostExecute shows no toast.
            StatusInfo info = new StatusInfo();
            info.statusCode = response.getStatusCode();
            info.message = errorMessage;
            lastError = info;
            }
        }
    }
}

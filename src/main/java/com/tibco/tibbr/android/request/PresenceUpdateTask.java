/*
 * Sends a presence update as a non-cacheable PUT of name-value pairs in the background and shows
 * server errors as short toasts. doInBackground builds a UrlRequest whose callbacks come back to
 * this object through onRequestFailed and onRequestFinished. Each callback passes the outcome to
 * the optional delegate before doing its own handling. Both callbacks store the error text in
 * errorMessage and post message 0 to handler, which reads that shared field to decide whether to
 * toast. onPreExecute cancels the task when there is no active network.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PresenceUpdateTask extends AsyncTaskBase<Object, Object, Object>
                                            implements IRequestModel {
    Context context;
    public IRequestDelegate delegate;
    private List<NameValuePair> params;
    /**
     * Becomes the request's keepAlive only when SSL certificate validation is enabled.
     */
    public boolean useCache;
    private int priority;
    private String url = null;
    /**
     * Set only by onRequestFailed, with statusCode -1, and cleared at the start of each
     * doInBackground run.
     */
    StatusInfo lastError = null;
    /**
     * Shared by both callbacks and handler, so the toast shows whichever value was written last.
     */
    String errorMessage = null;
    private TibbrUtils logger;

    public PresenceUpdateTask(Context context) {
        this.context = context;
        logger = new TibbrUtils(this.context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            this.lastError = null;
            this.url = (String) params[0];
            this.params = (List<NameValuePair>) params[1];
            UrlRequest request;
            ResponseParser response = new ResponseParser();
            request = new UrlRequest(this.url,this,context);
            // With validation on, keepAlive follows useCache, which is false unless the caller
            // sets it. With validation off, keepAlive is always true.
            if(AppSettings.isValidateSslCert()){
                request.keepAlive = useCache;
            }else{
                request.keepAlive = true;
            }
            try {
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "PUT";
                request.response = response;
                request.params = this.params;
                request.resultText = "AutoChecking";
                request.cacheable = false;
                request.execute();
            } catch (Exception ex) {
                // Setup or execution errors caught here are only logged, and they reach neither
                // the delegate nor the toast.
                Logger.getLogger(PresenceUpdateTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(PresenceUpdateTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return null;
    }
    
    @Override
    protected final void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the task cancels itself.
        if ( ni == null ) {
            cancel(true);
        }
        super.onPreExecute();
    }
    
    @Override
    public final void setStatus(int priority) {
        this.priority = priority;
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        // The delegate is told first, and then the failure is sent as a debug report and recorded
        // locally.
        if( this.delegate != null) {
            this.delegate.onRequestFailed(response, request);
        }
        logger.sendDebugReport(response.toString());
        if(response != null) {
            try {
                StatusInfo status = new StatusInfo();
                status.statusCode = -1;
                // The cast assumes the failure object is an Exception. Any other type throws, and
                // the empty catch then skips setting lastError and the toast.
                status.message = ((Exception) response).getLocalizedMessage();
                this.lastError = status;
                errorMessage = lastError.message;
                handler.sendEmptyMessage(0); // Type 0 for Failure
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        if (this.delegate != null) {
            // The delegate hears of every finished request, so on an error status it then also
            // receives onRequestFailed below.
            this.delegate.onRequestFinished(request);
        }
        IResponse response = request.getResponse();
        Object result = response.getBody();
        // Only a JSONObject body is inspected, and any other body ends the method with no error
        // handling.
        if (result instanceof JSONObject) {
            JSONObject errorJSON = (JSONObject) result;
            if (response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_CREATED ) {
               //Success
            } else {
            try {
                // The top-level error key wins, and the nested errors.error form is read only when
                // error is absent or null.
                if (errorJSON != null && !errorJSON.isNull("error")) {
                        errorMessage = errorJSON.getString("error");
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errorMessage), request);
                        }
                        logger.sendDebugReport(errorMessage);
                        // Both the "error" and "errors" forms trigger a toast.
                        handler.sendEmptyMessage(0); // Type 0 for Failure
                    } else if (errorJSON != null && !errorJSON.isNull("errors")) {
                        JSONObject errorItems = errorJSON.getJSONObject("errors");
                        errorMessage = errorItems.getString("error");
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errorMessage), request);
                        }
                        logger.sendDebugReport(errorMessage);
                        handler.sendEmptyMessage(0); // Type 0 for Failure
                    }
            } catch (Exception ex) {
                // A missing nested error key, or an errors value that is not an object, throws
                // here and is only reported, with no toast.
                logger.sendDebugReport(ex.toString());
                ex.printStackTrace();
            }
            }
        }
    }
    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * created this task.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Blank text and text containing No peer certificate produce no toast. SslCheckTask
            // reacts to that same text by broadcasting an alert.
            if (errorMessage != null
                    && errorMessage.toString().trim().length() > 0 && !errorMessage.contains("No peer certificate")) {
                Toast.makeText(context, errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
}

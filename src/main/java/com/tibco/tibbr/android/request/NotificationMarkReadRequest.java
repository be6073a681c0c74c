/*
 * Tells the server that certain notifications have been read by sending a PUT with a
 * notification_ids parameter. The caller passes the id string as the first execute argument.
 * onPreExecute cancels the task when there is no active network, and doInBackground builds the
 * UrlRequest and runs it with this object as the callback. A successful reply is ignored; failures
 * go to the delegate when one is set and are always sent as a debug report.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotificationMarkReadRequest extends AsyncTaskBase implements IRequestModel {

    private Context context;
    private IRequestDelegate delegate;
    private int requestMode;
    private StatusInfo lastError = null;
    public String tag;
    Object result = null;
    private String notificationIds;
    private TibbrUtils session;
    
    public boolean cacheEnabled;
    
    public NotificationMarkReadRequest(Context ctx, IRequestDelegate requestDelegate) {
              
            context = ctx;
            session = new TibbrUtils(ctx);
            delegate = requestDelegate;
          
    }

    @Override
    public final void setStatus(int requestMode) {
        this.requestMode = requestMode;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
    	try {
    		this.lastError = null;
	    	// Must be a String; it is sent unchanged as a single form value, so the caller decides
	    	// its format.
	    	this.notificationIds = (String) params[0];
	    	
	    	ResponseParser resParser = new ResponseParser();
	    	
	    	UrlRequest urlRequest = new UrlRequest(TibbrUtils.buildFullUrl(ApiUrls.getNotificationsReadUrl()), this, context);
	    	// keepAlive follows cacheEnabled only while SSL certificates are validated; with
	    	// validation off it is forced true.
	    	if(AppSettings.isValidateSslCert()){
				urlRequest.keepAlive = cacheEnabled;
			}else{
				urlRequest.keepAlive = true;
			}
	    	try {
	    		urlRequest.headers = TibbrUtils.getDefaultHeaders();
	    		urlRequest.method = "PUT";
	    		urlRequest.response = resParser;
	    		if (tag != null) {
	    			urlRequest.resultText = tag;
	    		}
	    		
	    		List<NameValuePair> get = new ArrayList<NameValuePair>();
	    		get.add(new BasicNameValuePair("notification_ids", notificationIds));
	    		urlRequest.params = get;
	    		urlRequest.cacheable = false;
	    		urlRequest.execute();
	    	}catch (Exception e) {
	    		Logger.getLogger(NotificationMarkReadRequest.class.getName()).log(Level.SEVERE, null, e);
	    	}
    	}catch (Exception e) {
    		Logger.getLogger(NotificationMarkReadRequest.class.getName()).log(Level.SEVERE, null, e);
    	}
    	
    	return null;
    }
    
    @Override
    protected final void onPreExecute() {
    	super.onPreExecute();
    	final ConnectivityManager connMgr = (ConnectivityManager) context
			.getSystemService(context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo wifi = connMgr.getActiveNetworkInfo();

		if (wifi != null) {

		} else {
			// no active network
			cancel(true);
		}
    }

    /**
     * Success needs no handling: the delegate is not told, and lastError stays null after being
     * cleared in doInBackground.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
    }


    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        if (delegate != null) {
            delegate.onRequestFailed(response, request);
        }

        // Sent whether or not a delegate exists; this relies on the session created in the
        // constructor.
        session.sendDebugReport(response.toString());
    }
    
}

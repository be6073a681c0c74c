/*
 * Issues a GET for a links list and reports the outcome only through the delegate field, since
 * onPostExecute does nothing. execute takes the URL and a request type; the type is carried on the
 * request as resultText. Without a network, onPreExecute reports a no-connection message to the
 * delegate on a UIShowLinksList screen and cancels. onRequestFinished forwards a 200 or 201 JSON
 * body as a success and turns other statuses into onRequestFailed calls carrying the server's
 * error text or a generic status message.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIShowLinksList;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ShowLinksTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	
	private Context context;
	
	private TibbrUtils errorReporter;
	
	private StatusInfo errorInfo = null;
	
	public IRequestDelegate delegate;
	
	private String requestUrl = null;
	
	private String emptyText="";
	
	private int progress;
	
	final ShowLinksTask self;

	public boolean cacheEnabled;
	
	/**
	 * Stores the error object most recently passed to onRequestFailed.
	 */
	Object failure=null;
	
	String requestType = null;
	
	public ShowLinksTask(Context context){
		this.context = context;
		this.self = this;
		errorReporter = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... data) {
		
		try {
			
			errorInfo = null;
            
            requestUrl = (String) data[0];
            
            requestType = (String) data[1];
          
            ResponseParser dataParser = new ResponseParser();
            
            UrlRequest request = new UrlRequest(requestUrl, this, context);
            
            // With SSL certificate validation on, keep-alive follows cacheEnabled; with it off,
            // connections are kept alive.
            if(AppSettings.isValidateSslCert()){    
                request.keepAlive = cacheEnabled;
            } else {
                request.keepAlive = true;
            }
            
            try {
	            request.headers = TibbrUtils.getDefaultHeaders();
	            request.method = "GET";
	            request.response = dataParser;
	            request.resultText = requestType;
	            request.cacheable = false;
	        	// Submits the request.
	            
	            request.execute();
            } catch (Exception ex) {
                Logger.getLogger(ShowLinksTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(ShowLinksTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
	}

	@Override
	protected final void onPreExecute() {
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
		
		// Without a network connection the request is cancelled before it starts.
		if(info == null) {
			if(context instanceof UIShowLinksList){
				// On this path the delegate receives a String and a null request rather than an
				// Exception, and the delegate must already be set.
				delegate.onRequestFailed(context.getString(R.string.no_internet_connection_error_text), null);
			}
			cancel(true);
		}
	}

	@Override
	public final void setStatus(int percent) {
		this.progress = percent;
	}

	@Override
	protected final void onPostExecute(Object result) {
		
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest urlRequest) {
		final StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		// The error is cast to Exception, so UrlRequest must report Exception instances here.
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		this.failure=error;
		
		errorInfo = statusInfo;
		
		if(delegate != null) {
			delegate.onRequestFailed(error, urlRequest);
		}
		
		errorReporter.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
			
			final IResponse response = urlRequest.getResponse();
			
			final JSONObject jsonObj = (JSONObject) response.getBody();
			
			// A response without JSON produces a delegate callback only for an error status.
			if(jsonObj == null && response.getStatusCode() != 200 && response.getStatusCode() != 201 && delegate != null) {
				// For example, a 500 with no JSON body yields "Request failed with status 500".
				delegate.onRequestFailed(new Exception("Request failed with status " + response.getStatusCode()), urlRequest);
			}
			if(jsonObj != null) {
				if (response.getStatusCode() == 200 || response.getStatusCode() == 201 ) {
					
					// The delegate must be set, since this success path calls it without a null
					// check.
					delegate.onRequestFinished(urlRequest);
				} else {
					
					String errMessage = null;
					
					try {
			            // The text comes from a top-level "error" string, else from "error" inside
			            // an "errors" object.
			            if(!jsonObj.isNull("error")){
			                errMessage = jsonObj.getString("error");
			                
			                if(delegate != null) {
								delegate.onRequestFailed(new Exception(errMessage), urlRequest);
							}
							
			                errorReporter.sendDebugReport(errMessage);
			            } else if (!jsonObj.isNull("errors")) {
			            	JSONObject errMsgObj = jsonObj.getJSONObject("errors");
			                errMessage = errMsgObj.getString("error");
			                
			                if(delegate != null) {
								delegate.onRequestFailed(new Exception(errMessage), urlRequest);
							}
							
			                errorReporter.sendDebugReport(errMessage);
			            }
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// If neither field gave text, as with a 403 whose body is an empty object or
					// whose "errors" object lacks "error", the delegate still receives a failure
					// naming the status.
					if(errMessage == null && delegate != null) {
						delegate.onRequestFailed(new Exception("Request failed with status " + response.getStatusCode()), urlRequest);
					}
					
					final StatusInfo statusInfo = new StatusInfo();
					statusInfo.statusCode = response.getStatusCode();
					statusInfo.message = errMessage;
					
					// errorInfo is recorded here, though onPostExecute does nothing with it.
					errorInfo = statusInfo;
					
				}
				
			}
		
	}

}

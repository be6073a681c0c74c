/*
 * Runs one HTTP request in the background against the URL given as the first execute argument,
 * using the method held in the method field and default headers. UrlRequest reports back through
 * this task's IRequestModel callbacks: a failure or any status other than 200 stores a StatusInfo
 * in errorInfo, and onPostExecute logs that message once the background work ends. No response
 * body is read or returned; the task only records and logs failures.
 */
package com.tibco.tibbr.android.d.request;

import android.content.Context;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServerRequestTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	
	private final Context context;
	
	private TibbrUtils errorReporter;
	
	/**
	 * Reset to null at the start of each run so an earlier failure is not logged again; set by
	 * either request callback.
	 */
	private StatusInfo errorInfo = null;
	
	private String requestUrl;
	
	public boolean cacheEnabled;

	/**
	 * Only read when the request is built; defaults to GET.
	 */
	private String method = "GET";
	
	private int progress;
	
	public ServerRequestTask(Context context) {
		this.context = context;
		errorReporter = new TibbrUtils(this.context);
	}
	
	@Override
	protected final Object doInBackground(Object... data) {
        try {
            errorInfo = null;
            requestUrl = (String) data[0];
            
            ResponseParser dataParser = new ResponseParser();
            
            final UrlRequest urlRequest = new UrlRequest(requestUrl, this, context);
            
            // With SSL certificate validation on, keep-alive follows cacheEnabled; with it off,
            // connections are kept alive.
            if (AppSettings.isValidateSslCert()) {    
            	urlRequest.keepAlive = cacheEnabled;
            } else {
            	urlRequest.keepAlive = true;
            }
            
            try {
	            urlRequest.method = method;
	            urlRequest.headers = TibbrUtils.getDefaultHeaders();
	            urlRequest.response = dataParser;
	            urlRequest.cacheable = false;
	            // Submits the request.
	            urlRequest.execute();
	                  
            } catch (Exception ex) {
                Logger.getLogger(MessagePostTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (Exception e) {
            Logger.getLogger(MessagePostTask.class.getName()).log(Level.SEVERE, null, e);
        }
        // The result carries nothing; onPostExecute reads errorInfo instead.
        return null;
	}

	@Override
	public final void setStatus(int percent) {
		progress = percent;
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (errorInfo != null && errorInfo.message != null) {
			Logger.getLogger(MessagePostTask.class.getName()).log(Level.SEVERE, errorInfo.message);
		}
	}

	@Override
	public final void onRequestFailed(Object e, IURLRequest urlRequest) {
		
		final StatusInfo statusInfo = new StatusInfo();
		// -1 marks a failure with no HTTP status, unlike the response code stored by
		// onRequestFinished.
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) e).getLocalizedMessage();
		
		errorInfo = statusInfo;
		
		errorReporter.logExceptionReport(ParamPutRequestTask.class.getSimpleName(), (Exception) e);
	}

	@Override
	public final void onRequestFinished(IURLRequest urlRequest) {
		
		final IResponse response = urlRequest.getResponse();
		
		// Any status other than 200, such as 201 or 404, is recorded as an error with a fixed
		// message.
		if (response.getStatusCode() != 200) {
			
			final StatusInfo statusInfo = new StatusInfo();
			statusInfo.statusCode = response.getStatusCode();
			statusInfo.message = "An error occurred while connecting to Server.";
			
			errorInfo = statusInfo;

		}

	}
}

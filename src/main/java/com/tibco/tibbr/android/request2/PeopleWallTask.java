/*
 * Fetches a person's profile and hands it to a delegate, closing the wall screen when the server
 * answers 404. The first execute argument is passed to ApiUrls.buildPersonProfileUrl, and the
 * resulting URL is requested with GET; UrlRequest then calls onRequestFinished or onRequestFailed
 * on this task. A 200 or 201 body becomes a UserProfile in the public listener field before
 * requestDelegate is notified; other statuses and failures are stored in errorInfo and forwarded
 * to requestDelegate. onPostExecute toasts the stored message and finishes a UIPeopleWallScreen
 * context when the finished flag was set.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.feed.UserProfile;
import com.tibco.tibbr.android.request.MessageRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PeopleWallTask extends AsyncTaskBase<Object, Integer, Void> implements IRequestDelegate, IRequestModel {

	private StatusInfo errorInfo = null;
    
    private String requestType = null;
    
    public boolean cacheEnabled;
    
    Context context;
    
    public IRequestDelegate requestDelegate;
    
    private TibbrUtils errorReporter;
    
    private int progress;
    
    /**
     * Holds the parsed profile after a successful response, set before
     * requestDelegate.onRequestFinished so the delegate can read it there.
     */
    public UserProfile listener;
	
	public String url;
	
	/**
	 * Set only for a 404 response and read in onPostExecute.
	 */
	boolean finished;

	public PeopleWallTask(Context context) {
	    this.context = context;
	    errorReporter = new TibbrUtils(context);
	    this.context = context;
	}
	
	@Override
    protected final Void doInBackground(Object... data) {
        
		try {
            errorInfo = null;
            requestType = (String) data[0];
            ResponseParser dataParser = new ResponseParser();
            
            // Despite its name, requestType is the value used to build the profile URL, not an
            // operation type.
            String urlStr = TibbrUtils.buildFullUrl(ApiUrls.buildPersonProfileUrl(requestType));
            
            UrlRequest request = new UrlRequest(urlStr, this, context);
            
            // With SSL certificate validation on, keep-alive follows cacheEnabled; with it off,
            // connections are kept alive.
            if(AppSettings.isValidateSslCert()) {
                request.keepAlive = cacheEnabled;
            } else {
                request.keepAlive = true;
            }
            
            try {
                // The public url field travels with the request as resultText.
                request.resultText = url;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.response = dataParser;
                request.method = "GET";
                request.cacheable = false;
                request.execute();
            } catch (Exception ex) {
                Logger.getLogger(PeopleWallTask.class.getName()).log(Level.SEVERE, null, ex);
                // A request that fails to start records status -1 with the exception's message,
                // which onPostExecute then toasts.
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.statusCode = -1;
                statusInfo.message = ex.getLocalizedMessage();
                errorInfo = statusInfo;
            }
        } catch (Exception e) {
            Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, e);
            StatusInfo statusInfo = new StatusInfo();
            statusInfo.statusCode = -1;
            statusInfo.message = e.getLocalizedMessage();
            errorInfo = statusInfo;
        }
        return null;
    }
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void setStatus(int percent) {
        this.progress = percent;
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        
        if(errorInfo != null) {
            if(errorInfo.message != null) {
            	// Errors containing "No peer certificate" are not toasted.
            	if(!errorInfo.message.contains("No peer certificate")) {
            		Toast.makeText(context, errorInfo.message, Toast.LENGTH_LONG).show();
            	}	               
            }
        }
		
		// A 404 response means the profile is gone, so the wall screen is closed.
		if(finished) {
			if(context instanceof UIPeopleWallScreen) {
		    		((UIPeopleWallScreen) context).finish();
		    	}
		}
        
    }

	@Override
	public void onRequestFailed(Object error, IURLRequest urlRequest) {
		StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		// The error is cast to Exception, so UrlRequest must report Exception instances here.
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		
		errorInfo = statusInfo;
		
		if (error != null) {
			if(requestDelegate != null) {
				requestDelegate.onRequestFailed(error, urlRequest);
			}
		}
		
		errorReporter.sendDebugReport(error.toString());
	}


	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		
		final IResponse response = urlRequest.getResponse();
		
		final JSONObject jsonObj = (JSONObject) response.getBody();
		
		if(jsonObj != null) {
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201 ) {
								
				listener = new UserProfile(jsonObj);
				
				// requestDelegate must be set before execute, since this success path calls it
				// without a null check.
				requestDelegate.onRequestFinished(urlRequest);
			} else {
				String errMessage = null;
				
				try {
		            // The text comes from a top-level "error" string, else from "error" inside an
		            // "errors" object; with neither, errMessage stays null and the delegate is not
		            // told.
		            if(!jsonObj.isNull("error")){
		                errMessage = jsonObj.getString("error");
		                
		                if(requestDelegate != null) {
							requestDelegate.onRequestFailed(new Exception(errMessage), urlRequest);
						}
						
						errorReporter.sendDebugReport(errMessage);
		            } else if (!jsonObj.isNull("errors")) {
		            	JSONObject errMsgObj = jsonObj.getJSONObject("errors");
		                errMessage = errMsgObj.getString("error");
		                
		                if(requestDelegate != null) {
							requestDelegate.onRequestFailed(new Exception(errMessage), urlRequest);
						}
						
						errorReporter.sendDebugReport(errMessage);
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				StatusInfo statusInfo = new StatusInfo();
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errMessage;
				
				errorInfo = statusInfo; 
				
				// A 404 both records the error toast and closes the screen; both happen in
				// onPostExecute.
				if(response.getStatusCode() == 404) {
					finished = true;
				}
				
			}
			
		}
		
	}
}

/*
 * Fetches one user's wall banner with a background GET, caches the JSON on success and reports to
 * a delegate. The request calls back onRequestFinished or onRequestFailed on this object, and
 * these set wallUser, error and userNotFound. onPostExecute then toasts any error message and
 * closes a UIUserWallScreenPager on a 404. The caller sets endpoint and useCache before execute
 * and passes the URL as params[0].
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class WallBannerRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel
{
	
	
public WallBannerRequest(Context context, IRequestDelegate delegate) {
		this.context = context;
		this.self = this;
		this.delegate = delegate;	
		fileStore = new TibbrUtils(this.context);
		userNotFound=false;
	}
	
	private Context context;
	/**
	 * Set by the caller before execute and passed to the request as resultText.
	 */
	public String endpoint;
	public boolean useCache;
	/**
	 * Built from a 200 or 201 response; it stays null otherwise.
	 */
	public User wallUser;
	final	WallBannerRequest self;
	public  IRequestDelegate delegate;
	private TibbrUtils fileStore;
	/**
	 * Set only by a 404 response; onPostExecute then finishes the wall screen.
	 */
	boolean userNotFound;
	
	private int statusCode;

	/**
	 * Set http status code.
	 * 
	 * @param statusCode
	 */
	@Override
	public void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

@Override
protected Object doInBackground(Object... params) {
    
    try{
    	
			error = null;
			url = (String)params[0];
			
			final ResponseParser parser = new ResponseParser();
			
			final UrlRequest request = new UrlRequest(url, this, this.context);
			if( AppSettings.isValidateSslCert() ) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}
			try {
				request.resultText = this.endpoint;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.cacheable = false;
				request.execute();
				
			} catch (Exception e) {
				Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, e);

			}
		
		
    }catch(Exception e){
        Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, e);
    }
    return null;
}

private String url=null;
private StatusInfo error=null;

@Override
protected void onPreExecute() { 
	 ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    // Without a network the user gets a toast, the delegate is told with an empty string, and the
    // task is cancelled. The delegate must be non-null here.
    if(activeNetInfo == null) {
    	Toast.makeText(this.context, this.context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
    	this.delegate.onRequestFailed("", null);
        cancel(true);
        return;
    }
} 

@Override
protected void onPostExecute(Object result){
	/* if any error occur with the request, show message */
	if(error != null)
	{
		// A null message shows nothing, as happens when a non-2xx body has neither error key.
		// Messages containing the peer-certificate text are also suppressed.
		if(error.message != null) 
		{	if(!error.message.contains("No peer certificate"))
				Toast.makeText(this.context, error.message, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	// Finishing happens only when the context is the wall pager itself; other hosts stay open
	// after a 404.
	if(this.userNotFound && this.context instanceof UIUserWallScreenPager){
		((UIUserWallScreenPager)this.context).finish();
	}

} 

@Override
public void onRequestFailed(Object error,IURLRequest aRequest) {
	
	final StatusInfo statusInfo = new StatusInfo();
	statusInfo.statusCode = -1;
	// error must be an Exception, as the cast requires; status -1 marks a failure with no HTTP
	// status.
	statusInfo.message = ((Exception)error).getLocalizedMessage();
	this.error = statusInfo;

		if(this.delegate!=null)
		this.delegate.onRequestFailed(error,aRequest);
	
		//Send debug report
		fileStore.sendDebugReport(error.toString());
}

@Override
public void onRequestFinished(IURLRequest aRequest) {
	final IResponse response = aRequest.getResponse();

	// The body is cast to JSONObject. A null body skips all handling, leaving error null and
	// userNotFound false.
	final JSONObject responseJson = (JSONObject)response.getBody();
	String errorsMessage = null;
	if(null != responseJson)
	{
			if(response.getStatusCode() == 200 || response.getStatusCode() == 201 ) 
			{
				wallUser=new User(responseJson);
				// The JSON is cached in a per-user folder built from the id, under a name built
				// from fullName. For id 42 the folder is cacheDirectory plus
				// /.user/.42/.wallbanner, and the name starts with wallbanner_. Caching happens
				// before the delegate is notified.
				TibbrUtils.cacheResponse(responseJson, AppConstants.cacheDirectory+"/.user/."+wallUser.id+"/.wallbanner", "wallbanner_"+wallUser.fullName);
				
				if(this.delegate!=null)
					this.delegate.onRequestFinished(aRequest);
			}
			else
			{
				
				try 
				{
					// A top-level error string wins over errors.error. With neither key, the
					// delegate is not notified and only error is recorded.
					if(!responseJson.isNull("error"))
					{	
						 errorsMessage=responseJson.getString("error");
						 if(this.delegate!=null)
							 this.delegate.onRequestFailed(new Exception(errorsMessage),aRequest);
						 
						 //Sending debug report
						 fileStore.sendDebugReport(errorsMessage);
							
					}
					else if(!responseJson.isNull("errors"))
					{
				    	JSONObject errors =responseJson.getJSONObject("errors");
						errorsMessage=errors.getString("error");
						
						if(this.delegate!=null)
							 this.delegate.onRequestFailed(new Exception(errorsMessage),aRequest);
						
						//Sending debug report
						fileStore.sendDebugReport(errorsMessage);
					}
				} 
				catch (Exception e) {
				
					//Send debug report
					fileStore.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				
				final StatusInfo statusInfo = new StatusInfo();
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errorsMessage;
				this.error = statusInfo;
				
				// A 404 is reported like any other error and also marks the user as not found.
				if(response.getStatusCode() == 404){
					userNotFound = true;
				}
				
			}
	}
}
}

/*
 * Fetches one URL with a GET and relays the outcome to a public delegate, while also surfacing
 * errors to the hosting activity. onPreExecute shows a toast with the localized no-connection
 * text, stores that text and cancels when there is no active network. Exceptions, and non-2xx
 * replies that carry an "error" or "errors.error" message, set errorMessage and post to an
 * internal handler. When the context is MainActivity or TabletMainActivity, the handler sends a
 * message with what 25 to that activity's messageHandler. The latest failure is kept in error and
 * lastException.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ActivityMessageRequest extends AsyncTaskBase<Object, Integer, Object> 
														implements IRequestModel 
{
	private Context context = null;
	
	public IRequestDelegate delegate;
	
	private int statusCode;
	/**
	 * Latest failure, cleared at the start of each doInBackground run and replaced by either
	 * callback.
	 */
	StatusInfo error = null;
	
	private String url = null;
	
	/**
	 * Passed to the request as its result text; the caller sets it before execute.
	 */
	public String requestTag;
	
	Object lastException = null;
	
	public boolean useCache;
	
	private TibbrUtils errorReporter;
	
	/**
	 * A non-null value is the only thing the handler checks. Nothing here resets it to null, so
	 * once it is set, every later handler message is forwarded.
	 */
	private String errorMessage = null;
	
	final ActivityMessageRequest self;
	
	/**
	 * Handler for sending messages to main activity thread
	 */
	private Handler handler = new Handler() 
	{
        public final void handleMessage(final Message message) 
        {
        	// The incoming message's contents are ignored; only the stored errorMessage decides
        	// whether anything is forwarded.
        	if ( errorMessage != null )
        	{
        		/**
	        	 * forward the error to the main activity's handler
	        	 */
	        	if ( context instanceof MainActivity )
	        	{
	        		Message statusMessage = new Message();
	        		statusMessage.what = 25;
	        		((MainActivity) context).messageHandler.sendMessage(statusMessage);
	        	}
	        	else if ( context instanceof TabletMainActivity )
	        	{
	        		Message statusMessage = new Message();
	        		statusMessage.what = 25;
	        		((TabletMainActivity) context).messageHandler.sendMessage(statusMessage);
	        	}
        	}
        }
    };
	
	public ActivityMessageRequest(final Context context) 
	{	
		this.context = context;
	
		self = this;
		
		errorReporter = new TibbrUtils(this.context);
	}
	
	@Override
	protected final Object doInBackground(final Object... params) 
	{			
		try 
		{
			error = null;
			
			url = (String) params[0];			
				
			ResponseParser parser = new ResponseParser();

			UrlRequest request = new UrlRequest(url, this, context);
			
			// With SSL validation on, keepAlive follows useCache; with it off, keepAlive is always
			// true.
			if ( AppSettings.isValidateSslCert() )
			{
				request.keepAlive = useCache;
			}
			else {
				request.keepAlive = true;
			}
			
			try 
			{
				request.headers = TibbrUtils.getDefaultHeaders();
				request.resultText = requestTag;
				request.method = "GET";
				request.response = parser;
				request.cacheable = true;
				
				request.execute();
			} 
			catch (Exception e) 
			{
				Logger.getLogger(ActivityMessageRequest.class.getName()).log(Level.SEVERE, null, e);
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(ActivityMessageRequest.class.getName()).log(Level.SEVERE, null, e);
		}	

		return null;
	}
	
	@Override
	protected final void onPreExecute() 
	{
		/**
		 * check for network connectivity
		 */
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		if ( netInfo == null )
		{			
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			
			// The text is stored before the handler message is posted, so the handler sees it as
			// non-null and forwards the error.
			errorMessage = context.getString(R.string.no_internet_connection_error_text);
			
			handler.sendEmptyMessage(0);
			
			cancel(true);
		}
	}

	@Override
	public final void setStatus(final int statusCode) 
	{
		this.statusCode = statusCode;
	}
	
	@Override
	public void onRequestFailed(final Object resultText, final IURLRequest request) 
	{		
		StatusInfo statusInfo = new StatusInfo();
		
		statusInfo.statusCode = -1;
		statusInfo.message = resultText != null ? ((Exception) resultText).getLocalizedMessage() : null;
		
		lastException = resultText;
				
		error = statusInfo;
		
		// For a null resultText, String.valueOf yields the text "null", so errorMessage is still
		// non-null and the handler forwards.
		errorMessage = String.valueOf(resultText);
		
		if ( resultText != null )
		{
			// Exceptions whose message contains "No peer certificate" are not forwarded to the
			// activity; all other exceptions, and a null result, are.
			if ( ((Exception) resultText) != null && ((Exception) resultText).getMessage() != null && ((Exception) resultText).getMessage().contains("No peer certificate") )
			{
				
			}
			else
			{
				handler.sendEmptyMessage(0);
			}
		}
		else
		{
			handler.sendEmptyMessage(0);
		}
		
		if ( delegate != null )
		{
			delegate.onRequestFailed(resultText, request);
		}
		
		errorReporter.sendDebugReport(String.valueOf(resultText));
	}

	@Override
	public void onRequestFinished(final IURLRequest request) 
	{
		IResponse response = request.getResponse();
		
		JSONObject responseObject = (JSONObject) response.getBody();
				
		// With a null body, neither delegate callback is invoked and error is left unchanged.
		if (responseObject != null)
		{	
			if ( (response.getStatusCode() == 200) || (response.getStatusCode() == 201) )
			{					
				// The success path calls the delegate without a null check, so a delegate must be
				// set for successful replies.
				delegate.onRequestFinished(request);
			} 
			else 
			{				
				StatusInfo statusInfo = null;
								
				try 
				{
					if ( !responseObject.isNull("error") ) 
					{
						errorMessage = responseObject.getString("error");
						
						handler.sendEmptyMessage(0);
						
						errorReporter.sendDebugReport(errorMessage);
					}					
					else if ( !responseObject.isNull("errors") )
					{
						JSONObject errorObject = responseObject.getJSONObject("errors");
						
						errorMessage = errorObject.getString("error");
						
						handler.sendEmptyMessage(0);
						
						errorReporter.sendDebugReport(errorMessage);
					}
				} 
				catch (Exception ex) 
				{
					errorReporter.sendDebugReport(ex.toString());
					
					ex.printStackTrace();
				}
				
				// errorMessage is a field, so when the reply has neither key it still holds
				// whatever an earlier failure stored, and that text goes into the StatusInfo.
				statusInfo = new StatusInfo();
				
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errorMessage;
				
				error = statusInfo;
				
				if ( delegate != null )
				{
					// HTTP errors reach the delegate with a null resultText; exceptions pass
					// through onRequestFailed carrying the exception instead.
					delegate.onRequestFailed(null, request);
				}
			}
		}
	}
}

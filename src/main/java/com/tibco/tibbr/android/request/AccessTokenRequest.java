/*
 * Runs one GET in an access-token flow, and the second execute parameter picks the URL.
 * "GetAccessToken" requests the given URL unchanged; any other type appends the access token and a
 * community flag as query parameters, and the token is read from the parameters only for
 * "AccessTokenLogin". onPreExecute checks for an active network and, if there is none, reports a
 * localized error to the delegate and cancels. Replies with 200 or 201 go to the delegate as
 * finished. Other replies are searched for an "error" or nested "errors.error" message, which is
 * reported as a failure and logged; without one, the delegate still gets onRequestFinished.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccessTokenRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel 
{
	private Context context = null;

	/**
	 * Receives every outcome. onPreExecute calls it without a null check, so it must be set before
	 * execute; the other callbacks skip it when it is null.
	 */
	public IRequestDelegate delegate;
	
	private int statusCode;
	
	Object lastException = null;
	
	private String url = null;
	
	public boolean useCache;
	
	private String requestType = null;
	
	private String accessToken = null;
	
	private TibbrUtils errorReporter;
	
	final AccessTokenRequest self;

	public AccessTokenRequest(final Context context) 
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
			// Expected parameters are the URL at index 0, the request type at index 1 and, only
			// for "AccessTokenLogin", the token at index 2. A missing index or a non-String value
			// throws, and the outer catch logs it so that no request is sent.
			url = (String) params[0];			
			
			requestType = (String) params[1];
			
			// The comparison ignores case, so "accesstokenlogin" also reads a token; a null type
			// throws here and ends in the outer catch.
			if ( requestType.equalsIgnoreCase("AccessTokenLogin") )
			{
				accessToken = (String) params[2];
			}
							
			// Once onPreExecute has cancelled for lack of a network, this branch reports a failure
			// with an empty message instead of sending anything.
			if ( !isCancelled() )
			{
				if ( requestType.equalsIgnoreCase("GetAccessToken") )
				{
					ResponseParser parser = new ResponseParser();
							
					// The request is built with this object as its model, so its outcome is
					// handled by this class's onRequestFinished and onRequestFailed.
					UrlRequest request = new UrlRequest(url, this, context);
								
					try 
					{
						request.headers = TibbrUtils.getDefaultHeaders();
						request.resultText = requestType;
						request.method = "GET";
						request.response = parser;
						request.cacheable = true;
						request.keepAlive = true;
								
						request.execute();
					} 
					catch (Exception e) 
					{
						Logger.getLogger(AccessTokenRequest.class.getName()).log(Level.SEVERE, null, e);
					}
				}
				else
				{
					ResponseParser parser = new ResponseParser();
								
					String urlString = url + "?access_token=" + accessToken + "&for_community=true";
								
					UrlRequest request = new UrlRequest(urlString, this, context);
									
					try 
					{
						// The default headers pass through an Apache HeaderGroup and come back out
						// as an array, so the same set is sent as in the other branch.
						org.apache.http.message.HeaderGroup headerGroup = new org.apache.http.message.HeaderGroup();
						
						headerGroup.setHeaders(TibbrUtils.getDefaultHeaders());
						
						request.headers = headerGroup.getAllHeaders();
						request.resultText = requestType;
						request.method = "GET";
						request.response = parser;
						request.cacheable = true;
						request.keepAlive = true;
									
						request.execute();
					} 
					catch (Exception e) 
					{
						Logger.getLogger(AccessTokenRequest.class.getName()).log(Level.SEVERE, null, e);
					}
				}
			}
			else
			{
				onRequestFailed("", null);
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(AccessTokenRequest.class.getName()).log(Level.SEVERE, null, e);
		}

		return null;
	}

	@Override
	protected final void onPreExecute() 
	{
		/**
		 * Check for network connectivity.
		 */
	    ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when there is no default network, which is the only
	    // case treated as offline here.
	    if ( netInfo == null )
	    {
	    	/**
			 * Report the no internet connection error to the delegate
			 */
	    	delegate.onRequestFailed(context.getString(R.string.no_internet_connection_error_text), null);
	    	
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
		statusInfo.message = (resultText instanceof Exception) ? ((Exception) resultText).getLocalizedMessage() : String.valueOf(resultText);
		
		if ( delegate != null )
		{
			delegate.onRequestFailed(resultText, request);
		}
		
		// Only Exception results are written as exception reports; plain text results, such as the
		// empty string from a cancelled run, go only to the delegate.
		if ( resultText instanceof Exception )
		{
			errorReporter.logExceptionReport(AccessTokenRequest.class.getSimpleName(), (Exception) resultText);
		}
	}

	@Override
	public void onRequestFinished(final IURLRequest request) 
	{
		IResponse response = request.getResponse();
		
		// 200 and 201 are the only statuses treated as success.
		if ( response.getStatusCode() == 200 || (response.getStatusCode() == 201) )
		{
			if ( delegate != null )
			{
				delegate.onRequestFinished(request);
			}
		} 
		else 
		{								
			JSONObject responseObject = (JSONObject) response.getBody();
			
			// Once a failure is reported, this flag stops the delegate from also getting
			// onRequestFinished below.
			boolean failureReported = false;
						
			try 
			{
				if (responseObject != null)
				{	
					if ( !responseObject.isNull("error") ) 
					{
						String errorMessage = responseObject.getString("error");
						
						failureReported = true;
						
						if ( delegate != null )
						{
							// The request object itself is passed as the resultText argument, not
							// the error text.
							delegate.onRequestFailed(request, request);
						}
						
						errorReporter.logErrorMessage(AccessTokenRequest.class.getSimpleName(), errorMessage);
					}
					else if ( !responseObject.isNull("errors") )
					{
						// For a body like {"errors":{"error":"Invalid token"}} the message is
						// "Invalid token". If "errors" has no "error" key, getString throws before
						// failureReported is set, so after the catch the delegate gets
						// onRequestFinished.
						JSONObject errorObject = responseObject.getJSONObject("errors");
						
						String errorMessage = errorObject.getString("error");
						
						failureReported = true;
						
						if ( delegate != null )
						{
							delegate.onRequestFailed(request, request);
						}
						
						errorReporter.logErrorMessage(AccessTokenRequest.class.getSimpleName(), errorMessage);
					}
				}
			} 
			catch (Exception ex) 
			{
				errorReporter.logExceptionReport(AccessTokenRequest.class.getSimpleName(), ex);

				ex.printStackTrace();
			}
			
			// A non-2xx reply with no recognised message is handed on as finished, unless the task
			// was cancelled; in that case it is reported as a failure with an empty message.
			if ( !isCancelled() )
			{
				if ( !failureReported && delegate != null )
				{
					delegate.onRequestFinished(request);
				}
			}
			else
			{
				onRequestFailed("", request);
			}
		}
	}

}

/*
 * Fetches subjects for a URL, stores a successful result in the static subjectList and broadcasts
 * it with the action "SUBJECT_NEAR_BY_ME". execute takes the URL and a tag that becomes the
 * request's result text. onRequestFinished parses a 200 or 201 body or records an error;
 * onRequestFailed records exceptions. An exception whose message contains "No peer certificate"
 * posts message 101 to a handler, which asks the user in a dialog whether to resend. Yes starts a
 * new instance with retry set, and No logs the user out. onPostExecute shows other errors as a
 * toast.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubjectNearbyRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel 
{
	Context context = null;
	
	private IRequestDelegate delegate;
	
	private int statusCode;
	private StatusInfo error = null;
	
	Object lastException = null;
	
	String url = null;
	
	private int totalEntries = -1;
	
	private String statusText = "";
	
	TibbrUtils errorReporter;
	
	String requestTag = null;
	
	/**
	 * Static, so it is shared by every instance and keeps the last successful result between
	 * requests; each new parsed list replaces it rather than merging.
	 */
	public static ArrayList<Subject2> subjectList = new ArrayList<Subject2>();
	
	private ArrayList<Subject2> parsedSubjects = null;
	
	private IRequestDelegate listener = null;
	
	/**
	 * Handler for sending messages to main activity thread
	 */
	private Handler handler = new Handler() 
	{
        public final void handleMessage(final Message message) 
        {
        	// 101 is the only message code acted on, and only onRequestFailed posts it.
        	if ( message.what == 101 )
        	{
        		/**
        		 * server certificate is invalid. ask user whether to send the request again
        		 */
        		AlertDialog.Builder certDialog = new AlertDialog.Builder(self.context); 
				
				// The dialog cannot be dismissed with back, so the user must choose either to
				// resend or to log out.
				certDialog.setCancelable(false);
				
				/**
				 * set title for the alert dialog
				 */
				certDialog.setTitle(self.context.getString(R.string.server_certificate_error_dialog_title));
				
				/**
				 * set message for the alert dialog
				 */			 
				certDialog.setMessage(self.context.getString(R.string.server_certificate_error_dialog_message));
				
				/**
				 * Yes button
				 */
				certDialog.setPositiveButton(self.context.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								/**
								 * send the request again
								 */
								final SubjectNearbyRequest request = new SubjectNearbyRequest(self.context);
							
								request.retry = true;
								
								// Passing null as the second parameter gives the retried request a
								// null tag.
								request.execute(self.url, null);
								
								dialog.dismiss();
							}
						});

				/**
				 * No button
				 */
				certDialog.setNegativeButton(self.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(final DialogInterface dialog, final int which) 
					{
						/**
						 * Logout user
						 */
						TibbrUtils.logout(self.context);
						
						dialog.dismiss();
					}
				});
				
				certDialog.show();
        	}
        }
    };
	
	final SubjectNearbyRequest self;
	
	private Retryable finishListener;
	
	public boolean retry;
	
	
	public SubjectNearbyRequest(final Context context) 
	{	
		this.context = context;
		self = this;
		this.finishListener = null;
		
		listener = null;
		
		errorReporter = new TibbrUtils(this.context);
	}
	
	@Override
	protected Object doInBackground(final Object... params) 
	{			
		try 
		{
			error = null;
			
			
			// Parameter 0 is the URL and parameter 1 the tag; both must be Strings or null, or the
			// cast throws and is recorded as an error.
			url = (String) params[0];
			requestTag = (String) params[1];
			
			
			ResponseParser parser = new ResponseParser();
			
			UrlRequest request = new UrlRequest(url, this, context);
			
			// With SSL validation on, keepAlive follows retry, which is false on a first attempt
			// and true when resent from the certificate dialog. With validation off, it is always
			// true.
			if ( AppSettings.isValidateSslCert() )
			{
				request.keepAlive = retry;
			}
			else {
				request.keepAlive = true;
			}
			
			try 
			{
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.resultText = requestTag;
				request.cacheable = true;
				
				/**
				 * execute the subject list request
				 */
				request.execute();
			} 
			catch (Exception e) 
			{
				Logger.getLogger(PeopleListRequest.class.getName()).log(Level.SEVERE, null, e);
				// Recording the exception here makes onPostExecute show its message as a toast.
				error = new StatusInfo();
				error.statusCode = -1;
				error.message = e.getLocalizedMessage();
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(PeopleListRequest.class.getName()).log(Level.SEVERE, null, e);
			error = new StatusInfo();
			error.statusCode = -1;
			error.message = e.getLocalizedMessage();
		}	

		return null;
	}
	
	@Override
	protected void onPreExecute() 
	{
		/**
		 * check for network connectivity
		 */
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		// Unlike the other requests, an offline start cancels silently, with no toast or delegate
		// call.
		if ( netInfo == null )
		{			
			cancel(true);
		}
	}

	@Override
	public final void setStatus(final int statusCode) 
	{
		this.statusCode = statusCode;
	}
	
	@Override
	protected void onPostExecute(final Object result) 
	{
		if ( error != null )
		{
			// Certificate errors get no toast because the dialog from the handler already covers
			// them; a null message shows nothing.
			if ( error != null && (error.message != null) && (!error.message.contains("No peer certificate")) )
			{
				Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}						
		}
		else
		{
			if ( parsedSubjects != null )
			{
				// parseSubjects never returns null, so any successful parse replaces the shared
				// list, even an empty one. An empty result is stored but not broadcast.
				subjectList = parsedSubjects;
			}
			
			if ( parsedSubjects != null && parsedSubjects.size() > 0 )
			{
				Intent intent = new Intent();
				
				intent.setAction("SUBJECT_NEAR_BY_ME");
				
				// ArrayList goes through the Serializable overload of putExtra.
				intent.putExtra("subjectList", subjectList);
				
				context.sendBroadcast(intent);
			}
			
			if ( finishListener != null )
			{
				finishListener.onRetry();
			}
		}
	}

	@Override
	public final void onRequestFailed(final Object resultText, final IURLRequest request) 
	{
		StatusInfo statusInfo = new StatusInfo();
		
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) resultText).getLocalizedMessage();
		
		lastException = resultText;
		
		error = statusInfo;
		
		/**
		 * check for the certificate error
		 */
		if ( resultText != null && ((Exception) resultText) != null && ((Exception) resultText).getMessage() != null && ((Exception) resultText).getMessage().contains("No peer certificate") )
		{
			handler.sendEmptyMessage(101);
		}
		
		if ( delegate != null )
		{
			delegate.onRequestFailed(resultText, request);
		}
		
		if ( listener != null )
		{
			listener.onRequestFailed(resultText, request);
		}
		
		errorReporter.sendDebugReport(resultText.toString());
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) 
	{
		IResponse response = request.getResponse();
		
		JSONObject responseObject = (JSONObject) response.getBody();
						
		if (responseObject != null)
		{	
			if ( (response.getStatusCode() == 200) || (response.getStatusCode() == 201) )
			{		
				parsedSubjects = (ArrayList<Subject2>) parseSubjects(responseObject);
			} 
			else 
			{				
				StatusInfo statusInfo = null;
				
				String errorMessage = null;
				
				try 
				{
					if ( !responseObject.isNull("error") ) 
					{
						errorMessage = responseObject.getString("error");
						
						if ( delegate != null )
						{
							// Here the delegate receives the error text as a String, whereas
							// onRequestFailed passes it an exception.
							delegate.onRequestFailed(errorMessage, request);
						}
						
						errorReporter.sendDebugReport(errorMessage);
					}					
					else if ( !responseObject.isNull("errors") )
					{
						JSONObject errorObject = responseObject.getJSONObject("errors");
						
						errorMessage = errorObject.getString("error");
						
						if ( delegate != null )
						{
							delegate.onRequestFailed(errorMessage, request);
						}
						
						errorReporter.sendDebugReport(errorMessage);
					}
				} 
				catch (Exception ex) 
				{
					errorReporter.sendDebugReport(ex.toString());
					
					ex.printStackTrace();
				}
				
				statusInfo = new StatusInfo();
				
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errorMessage;
				
				// The recorded error makes onPostExecute show its message as a toast; when neither
				// key was present the message is null and no toast appears.
				error = statusInfo;
			}
		}
	}
	
	/**
	 * Reads the total entry count and parses the subject items of the response.
	 */
	private ArrayList<?> parseSubjects(final JSONObject responseObject) 
	{
		ArrayList<Subject2> searchSubjectsList = new ArrayList<Subject2>();
		Subject2 subjectObject = null;
		try 
		{
			// A missing "total_entries" throws before any items are read, so an empty list is
			// returned. A bad item stops the loop with the earlier items kept.
			totalEntries = responseObject.getInt("total_entries");
			
			JSONArray subjects = responseObject.getJSONArray("items");

			int subjectCount = subjects.length();

			for (int i = 0; i < subjectCount; i++) 
			{
				subjectObject = new Subject2(subjects.getJSONObject(i));

				searchSubjectsList.add(subjectObject);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return searchSubjectsList;
	}
}

/*
 * Runs one GET request off the UI thread and reports the outcome to an IRequestDelegate, showing
 * errors as toasts. onPreExecute checks for an active network and cancels the task if there is
 * none. doInBackground builds a UrlRequest with default headers and a ResponseParser, passing this
 * object as the request model, so results come back through onRequestFinished and onRequestFailed.
 * Those callbacks fill the shared errorMessage and result fields, which messageHandler and
 * onPostExecute read to decide on a toast. Any text containing "No peer certificate" is kept out
 * of the toasts.
 */
package com.tibco.tibbr.android.usercommunity;

import android.content.Context;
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
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Async task class implementation on URL requests.
 */
public class AppFetchTask extends AsyncTaskBase<Object,Object,Object> implements IRequestModel {

	private String baseUrl;
	private String requestPath;
	private Context context = null;
	private int status;
	/**
	 * Built only when the response has a non-null body, so a bodyless reply leaves it null and
	 * onPostExecute shows nothing.
	 */
	StatusInfo result = null;
	IRequestDelegate delegate;
	/**
	 * Written by the request callbacks and read by messageHandler and onPostExecute;
	 * doInBackground resets result but not this field.
	 */
	String errorMessage = null;
	private TibbrUtils errorLogger;
	/**
	 * Read only when AppSettings reports SSL certificate validation on, where it becomes the
	 * request's keep-alive flag.
	 */
	public boolean sslEnabled;


	/**
	 * Constructor to initialize the delegate pointer
	 */
	public AppFetchTask(Context ref,final IRequestDelegate delegate) {
		this.context= ref;
		this.delegate = delegate;		
		errorLogger = new TibbrUtils(context);
	}

	@Override
	protected final Object doInBackground(Object... args) {
		try {
			// Clears any earlier outcome so onPostExecute cannot show a message from a previous
			// run.
			result = null;
			
			// args must hold at least two Strings: the base URL given to UrlRequest and the path
			// stored as resultText; a shorter array or another type throws here and is only logged
			// by the outer catch.
			baseUrl = (String) args[0];
			requestPath = (String) args[1];
			
			result = null;
			ResponseParser rParser = new  ResponseParser();

			// Passing this as the request model is what links the request to setStatus and the two
			// callbacks below.
			UrlRequest urlRequest = new UrlRequest(baseUrl,this,context);
			// With validation on, keep-alive follows sslEnabled; with it off, keep-alive is set to
			// true regardless of sslEnabled.
			if(AppSettings.isValidateSslCert())
				urlRequest.keepAlive = sslEnabled;
			else
				urlRequest.keepAlive = true;

			try {
				
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "GET";
				urlRequest.response = rParser;
				urlRequest.resultText = requestPath;
				urlRequest.cacheable = false;
				urlRequest.execute();
			} catch (Exception ex) {
				Logger.getLogger(AppFetchTask.class.getName()).log(Level.SEVERE, null, ex);
			}
		} catch (Exception ex) 
		{
			Logger.getLogger(AppFetchTask.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Returns null in every case, so onPostExecute works from the result field and ignores its
		// argument.
		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo myNetworkInfo = cm.getActiveNetworkInfo();

		// A null NetworkInfo means no active network: the user gets a toast and the task asks to
		// be cancelled.
		if (myNetworkInfo  == null) {

			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			cancel(true);
		}
	};

	@Override
	public final void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected final void onPostExecute(Object taskResult) {
		// A result with a null message, or one mentioning a missing peer certificate, produces no
		// toast.
		if (result != null) {
			if (result.message !=null && !result.message.contains("No peer certificate")) 
			{
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}
		}
	};



	@Override
	public void onRequestFailed(final Object message,final IURLRequest request) {
		errorLogger.sendDebugReport(message.toString());
		// A "No peer certificate" failure is forwarded to the delegate with no toast; every other
		// failure, including a null message, queues the generic authentication-failed toast and is
		// not passed to the delegate.
		if(message != null){
			// message must be an Exception here; any other type throws ClassCastException.
			Exception ex = (Exception) message;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")){
				errorMessage = ex.getMessage();
				Message msg = new Message();
				msg.what = peerCertErrorCode;
				if(delegate != null){
					delegate.onRequestFailed(message, request);
				}
			}else{
				errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
				// The toast goes through messageHandler so it is shown on the handler's thread,
				// not on whichever thread delivers this callback.
				messageHandler.sendEmptyMessage(0);
			}
		}
		else{
			errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
			messageHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();

		// getBody() must return a JSONObject or null for this cast to succeed.
		JSONObject body = (JSONObject)response.getBody();
		// Success is signalled for 200/201 with no body, or with a body carrying no error. Any
		// non-null body goes through the error checks below and is stored as result.
		if(body == null){
			// A bodyless response that is not 200 or 201 fires neither delegate callback and
			// leaves result null.
			if(response.getStatusCode()==200 || response.getStatusCode()==201)
			{
				delegate.onRequestFinished(request);
			}
		}
		else{
			try {
				// Checks run in order, so a 400 shows the generic authentication-failed text even
				// when the body also carries error keys.
				if (response.getStatusCode()==400) { // Bad Request
					errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
					errorLogger.sendDebugReport(errorMessage);
					messageHandler.sendEmptyMessage(0);
				}	
				else if (!body.isNull("error")) {
					errorMessage = body.getString("error");
					errorLogger.sendDebugReport(errorMessage);
					delegate.onRequestFailed(body, request);
					messageHandler.sendEmptyMessage(0);
				} else if (!body.isNull("errors")) {
					JSONObject errorResponse = body.getJSONObject("errors");
					errorMessage = errorResponse.getString("error");
					if(delegate != null){delegate.onRequestFailed(request, request);}
					errorLogger.sendDebugReport(errorMessage);
				} else if (response.getStatusCode()==200 || response.getStatusCode()==201) {
					delegate.onRequestFinished(request);
				}
			}
			catch (Exception e) {
				errorLogger.sendDebugReport(e.toString());
				e.printStackTrace();
			}

			// result keeps the HTTP status code and whatever errorMessage holds at this point,
			// which may be null on success.
			StatusInfo info = new StatusInfo();
			info.statusCode = response.getStatusCode();
			info.message = errorMessage;
			result  = info;
		}
	}
	private int peerCertErrorCode = 101;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this task, so the
	 * task must be created on a thread with a Looper, normally the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 0 with a non-blank message that doesn't mention a missing peer certificate
			// shows a toast; peerCertErrorCode falls into an empty branch.
			if (msg.what == 0 && errorMessage != null && errorMessage.toString().trim().length() > 0 && !errorMessage.contains("No peer certificate")){
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();        
			}else if(msg.what == peerCertErrorCode){
			}
		}
	};
}

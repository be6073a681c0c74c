/*
 * Sends a POST off the UI thread carrying either an app name with a server URL or a SAML HTML
 * response, and reports the outcome to an IRequestDelegate. onPreExecute cancels the task when no
 * active network is found. doInBackground reads four arguments and runs a UrlRequest with this
 * object as its model, so outcomes arrive in onRequestFailed or onRequestFinished. Those callbacks
 * set the shared errorMessage and result fields, which messageHandler and onPostExecute use to
 * show error toasts. Messages mentioning "No peer certificate" are never shown.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Async task class implementation on URL requests.
 */
public class AppLoginTask extends AsyncTaskBase<Object,Object,Object> implements IRequestModel {

	private String baseUrl;
	private String requestPath;
	private String appName;
	private String serverUrl;
	/**
	 * Read only when appName is null; its whole content is sent as the params[SAMLHTMLResponse]
	 * form field.
	 */
	private InputStream samlResponseStream;
	private Context context = null;
	private int status;
	/**
	 * Set only for a non-null body with a status other than 200 or 201; onPostExecute toasts its
	 * message.
	 */
	StatusInfo result = null;
	IRequestDelegate delegate;
	/**
	 * Shared between the callbacks, messageHandler and onPostExecute; it is not cleared when a new
	 * run starts.
	 */
	String errorMessage = null;
	private TibbrUtils errorLogger;
	/**
	 * Becomes the keep-alive flag only while AppSettings has SSL certificate validation turned on.
	 */
	public boolean sslEnabled;


	/**
	 * Constructor to initialize the delegate pointer
	 */
	public AppLoginTask(Context ref,final IRequestDelegate delegate) {
		this.context= ref;
		this.delegate = delegate;		
		errorLogger = new TibbrUtils(context);
	}

	@Override
	protected final Object doInBackground(Object... args) {
		try {
			// Drops the outcome of an earlier run so onPostExecute does not repeat an old message.
			result = null;
			
			// args holds four Strings in order: base URL, request path (stored as resultText),
			// server URL and app name; fewer entries or a non-String throws and is only logged by
			// the outer catch.
			baseUrl = (String) args[0];
			requestPath = (String) args[1];
			serverUrl = (String) args[2];
			appName = (String) args[3];
			
			result = null;
			ResponseParser rParser = new  ResponseParser();

			// Passing this as the request model connects UrlRequest to setStatus and to the
			// failure and success callbacks below.
			UrlRequest urlRequest = new UrlRequest(baseUrl,this,context);
			// With validation off, keep-alive is set to true whatever sslEnabled holds.
			if(AppSettings.isValidateSslCert())
				urlRequest.keepAlive = sslEnabled;
			else
				urlRequest.keepAlive = true;

			try {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// A non-null appName selects the app form (app[name] plus app[server_url]); a null
				// one selects the SAML form.
				if (appName != null) {
					params.add(new BasicNameValuePair("app[name]", appName));
					params.add(new BasicNameValuePair("app[server_url]", serverUrl));
				} else {
					// If reading the stream throws, the inner catch logs it and execute() is never
					// reached, so no callback fires.
					params.add(new BasicNameValuePair("params[SAMLHTMLResponse]", TibbrUtils.readStream(samlResponseStream)));
				}
				
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "POST";
				urlRequest.params = params;
				urlRequest.resultText = requestPath;
				urlRequest.response = rParser;
				urlRequest.cacheable = false;
				urlRequest.execute();
			} catch (Exception ex) {
				Logger.getLogger(AppLoginTask.class.getName()).log(Level.SEVERE, null, ex);
			}
		} catch (Exception ex) 
		{
			Logger.getLogger(AppLoginTask.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Always null; onPostExecute relies on the result field instead.
		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo myNetworkInfo = cm.getActiveNetworkInfo();

		// With no active network a toast is shown and cancel(true) is requested before any request
		// is built.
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
			// Nothing is shown for a missing result, a null message or a peer-certificate message.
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
		// A peer-certificate failure posts peerCertErrorCode, which messageHandler ignores, so no
		// toast appears; every other failure, null included, queues the generic
		// authentication-failed toast.
		if(message != null){
			// message must be an Exception; another type throws ClassCastException here.
			Exception ex = (Exception) message;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")){
				errorMessage = ex.getMessage();
				Message msg = new Message();
				msg.what = peerCertErrorCode;
				messageHandler.sendMessage(msg);
			}else{
				errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
				messageHandler.sendEmptyMessage(0);
			}
		}
		else{
			errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
			messageHandler.sendEmptyMessage(0);
		}
		// Unlike the branches above, the delegate hears of every failure, after the toast request
		// is queued.
		if(delegate != null){
			delegate.onRequestFailed(message, request);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();

		// getBody() must return a JSONObject or null for this cast.
		JSONObject body = (JSONObject)response.getBody();

		// A null body is ignored completely: no delegate call, no toast and result stays null.
		if(body != null){
			// A 200 or 201 body counts as success without checking it for error keys.
			if((response.getStatusCode()==200 || response.getStatusCode()==201)){
				delegate.onRequestFinished(request);
			}
			else{
				try {
					// Checks run in order, so a 400 gets the generic authentication-failed text
					// even when the body carries error keys.
					if (response.getStatusCode()==400) { // Bad Request
						errorMessage =  context.getResources().getString(R.string.authentication_failed_error_text);
						errorLogger.sendDebugReport(errorMessage);
						messageHandler.sendEmptyMessage(0);
					}
					else if (!body.isNull("error")) {
						// Example: a 401 body of {"error":"Bad token"} sets errorMessage to "Bad
						// token", queues a toast and passes that string to the delegate as the
						// failure.
						errorMessage = body.getString("error");
						errorLogger.sendDebugReport(errorMessage);
						messageHandler.sendEmptyMessage(0);
						if(delegate != null)
							delegate.onRequestFailed(errorMessage, request);
					} else if (!body.isNull("errors")) {
						// For an "errors" object the nested "error" string becomes errorMessage,
						// the delegate receives the request as the failure and no handler toast is
						// queued.
						JSONObject errorResponse = body.getJSONObject("errors");
						errorMessage = errorResponse.getString("error");
						if(delegate != null)
							delegate.onRequestFailed(request, request);
						errorLogger.sendDebugReport(errorMessage);
					}
				}
				catch (Exception e) {
					errorLogger.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				// result records the status code and the current errorMessage for onPostExecute.
				StatusInfo info = new StatusInfo();
				info.statusCode = response.getStatusCode();
				info.message = errorMessage;
				result  = info;
			}
		}

	}
	private int peerCertErrorCode = 101;
	/**
	 * The no-argument Handler uses the constructing thread's Looper, so the task must be created
	 * on a thread that has one, normally the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 0 with a non-blank message that doesn't mention a missing peer certificate
			// leads to a toast; peerCertErrorCode falls into an empty branch.
			if (msg.what == 0 && errorMessage != null && errorMessage.toString().trim().length() > 0 && !errorMessage.contains("No peer certificate")){
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();        
			}else if(msg.what == peerCertErrorCode){
			}
		}
	};
}

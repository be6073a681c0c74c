/*
 * Sends a PUT whose body is a string payload. On a JSON success response, it builds a Poll and
 * exposes it in the public response field. doInBackground takes the payload and URL from params
 * and runs a UrlRequest with this object as listener. The callbacks set errorInfo and notify the
 * optional callback, and onPostExecute shows errorInfo's message as a long toast.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Performs PUT request
 * 
 */
public class PutRequestModel2 extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private int statusCode;
	private Context context = null;
	private String url = null;
	/**
	 * Null means no failure so far. doInBackground resets it before each request.
	 */
	StatusInfo errorInfo = null;

	final int typeOne = 1;
	final int typeTwo = 2;
	private String payload;
	String errorMessage = null;

	public boolean secure;

	/**
	 * Poll from the last successful response, read by the callback after onRequestFinished.
	 */
	public Poll response = null;
	
	public IRequestDelegate callback;
	private TibbrUtils errorLogger;

	/**
	 * Initializes a new instance of the PutRequestModel2 class
	 * 
	 * @param context
	 *            the current Activity context
	 */
	public PutRequestModel2(final Context context) {
		this.context = context;
		errorLogger = new TibbrUtils(this.context);
	}

	
	
	/**
	 * Perform in background.
	 * 
	 * @param params the params
	 * @return the object
	 */
	@Override
	protected final Object doInBackground(final Object... params) {
		try {
			errorInfo = null;

			// params[0] is the payload sent as resultText, and params[1] is the URL.
			payload = (String) params[0];
			url = (String) params[1];

			ResponseParser response = new ResponseParser();

			UrlRequest request = new UrlRequest(url, this, context);

			// keepAlive follows secure only when certificate validation is enabled.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.secure;
			} else {
				request.keepAlive = true;
			}

			try {
				request.resultText = this.payload;

				request.headers = TibbrUtils.getDefaultHeaders();
				
				request.method = "PUT";
				request.response = response;
				request.cacheable = false;

				request.execute();

			} catch (Exception ex) {
				Logger.getLogger(PutRequestModel2.class.getName()).log(Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(PutRequestModel2.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}

	/**
	 * On pre execute.
	 */
	@Override
	protected final void onPreExecute() {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Without a network the task is cancelled silently, with no toast or callback.
		if (netInfo == null)
			cancel(true);

	}

	@Override
	public final void setStatus(final int statusCode) {
		this.statusCode = statusCode;
	}

	
	
	/**
	 * On post execute.
	 * 
	 * @param result the result
	 */
	@Override
	protected final void onPostExecute(final Object result) {
		if (errorInfo != null) {
			// A blank or all-space message shows no toast, nor do peer certificate messages.
			if (errorInfo.message != null && errorInfo.message.trim().toString().length() > 0) {
				if (!errorInfo.message.contains("No peer certificate"))
					Toast.makeText(context, errorInfo.message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// error must be an Exception. Its localized message goes both into errorInfo and into
		// errorMessage.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		errorInfo = status;
		errorMessage = ((Exception) error).getLocalizedMessage();
		if (callback != null) {
			callback.onRequestFailed(error, request);
		}
		// Failures are logged as an exception report under this class's simple name.
		errorLogger.logExceptionReport(PutRequestModel2.class.getSimpleName(), (Exception) error);
	}
	
	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
			// A body that is not a JSONObject leaves result null. The resulting exception on the
			// next line is caught and logged, and errorMsg stays null.
			JSONObject result = response.getBody() instanceof JSONObject ? (JSONObject) response.getBody() : null;
			String errorMsg = null;
			try {
				if (!result.isNull("error")) {
					// An "error" value of only whitespace is treated as no message.
					if (result.getString("error").toString().trim().length() > 0)
						errorMsg = result.getString("error");
					else
						errorMsg = null;
					
					errorLogger.logErrorMessage(PutRequestModel2.class.getSimpleName(), errorMsg);
				} else if (!result.isNull("errors")) {
					errorMsg = result.getJSONObject("errors").getString("error");

					errorLogger.logErrorMessage(PutRequestModel2.class.getSimpleName(), errorMsg);
				}
			} catch (Exception e) {
				errorLogger.logExceptionReport(PutRequestModel2.class.getSimpleName(), e);
				e.printStackTrace();
			}
			StatusInfo status = new StatusInfo();
			status.statusCode = response.getStatusCode();
			status.message = errorMsg;
			errorInfo = status;
			if (callback != null) {
				// Every non-2xx status reaches the callback, with a message string that may be
				// null.
				callback.onRequestFailed(errorMsg, request);
			}
		}else {
			// A 2xx response without a JSON body counts as a failure. The callback gets a null
			// error, while errorInfo and response stay unchanged.
			if (!(response.getBody() instanceof JSONObject)) {
				if (callback != null) {
					callback.onRequestFailed(null, request);
				}
				return;
			}
			JSONObject result = (JSONObject) response.getBody();
			Poll poll = new Poll(result);
			// response is set before the callback runs, so the callback can read the new Poll.
			this.response = poll;
			if (callback != null) {
				callback.onRequestFinished(request);
			}
		}
	}

}

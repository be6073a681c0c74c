/*
 * Sends an HTTP PUT with form parameters and passes the outcome to an optional public
 * requestDelegate. doInBackground takes a URL and a NameValuePair list, builds a UrlRequest with
 * this task as its callback model and executes it once. On a non-success outcome,
 * onRequestFinished or onRequestFailed stores a StatusInfo in error, and onPostExecute then toasts
 * its message. No connectivity check is made before sending.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PutRequestTask extends com.raweng.async.AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private volatile boolean running = true;
	private final Context context;
	private StatusInfo error = null;
	private TibbrUtils storage;
	private String url;
	private List<org.apache.http.NameValuePair> body;
	public IRequestDelegate requestDelegate;
	private int responseCode;
	public boolean secureRequest;

	public PutRequestTask(Context context) {

		this.context = context;
		this.storage = new TibbrUtils(context);
	}

	@Override
	protected final Object doInBackground(Object... parameters) {

		// The loop body returns on its first pass, so the request is sent at most once; a task
		// already cancelled at this point sends nothing.
		while (!isCancelled()) {

			try {

				error = null;

				url = (String) parameters[0];

				// The second parameter supplies the PUT body; a missing array entry throws, the
				// outer catch logs it, and no request is sent.
				body = (List<org.apache.http.NameValuePair>) parameters[1];

				ResponseParser responseParser = new ResponseParser();

				/**
				 * Initialize the HTTP URL request with desired parameters
				 */
				com.tibco.tibbr.http.UrlRequest request = new com.tibco.tibbr.http.UrlRequest(url, this, context);

				// The caller's secureRequest sets keep-alive only while SSL certificate validation
				// is on; otherwise keep-alive is forced to true.
				if (AppSettings.isValidateSslCert()) {
					request.keepAlive = secureRequest;
				} else {
					request.keepAlive = true;
				}

				try {

					request.params = body;

					request.headers = TibbrUtils.getDefaultHeaders();

					request.method = "PUT";
					request.response = responseParser;
					request.cacheable = false;
					
					/** Executes the request */
					request.execute();

				} catch (Exception e) {
					Logger.getLogger(PutRequestTask.class.getName()).log(Level.SEVERE, null, e);
				}

			} catch (Exception e) {
				Logger.getLogger(PutRequestTask.class.getName()).log(Level.SEVERE, null, e);
			}

			return null;

		}
		return null;
	}

	@Override
	protected final void onPreExecute() {

	}

	@Override
	public final void setStatus(int responseCode) {

		this.responseCode = responseCode;
	}

	@Override
	protected final void onPostExecute(Object result) {

		if (error != null) {

			if (error.message != null) {

				// Messages containing "No peer certificate" are not toasted; any other message is
				// shown briefly.
				if (!(error.message.contains("No peer certificate")))
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected final void onCancelled() {

		running = false;
	}

	@Override
	public void onRequestFailed(Object error,final IURLRequest request) {

		StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		// -1 marks a transport failure, and the error argument must be an Exception for this cast
		// to succeed.
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		this.error = statusInfo;

		// Forward the event to any listener
		if (this.requestDelegate != null) {
			requestDelegate.onRequestFailed(error, request);
		}

		storage.sendDebugReport(error.toString());

	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		// On 200 or 201 the body is never cast to JSON, so any body counts as success and only the
		// delegate is notified.
		IResponse responseObject = request.getResponse();
		Object response = responseObject.getBody();

		/** No error occurred */
		if (responseObject.getStatusCode() == HttpURLConnection.HTTP_OK || responseObject.getStatusCode() == HttpURLConnection.HTTP_CREATED) {

			// Forward the event to any listener
			if (this.requestDelegate != null) {
				requestDelegate.onRequestFinished(request);
			}

		} else {

			/**
			 * Looks like something went wrong, populate the error Object with
			 * error information (if any is provided by client tibbr)
			 */
			JSONObject responseJSONObject = (JSONObject) response;
			String message = null;
			try {
				// The error text is looked up under "error" first, then under "errors" -> "error".
				// Here the delegate receives the plain message String rather than an Exception,
				// and the text is also sent as a debug report.
				if (!responseJSONObject.isNull("error")) {

					message = responseJSONObject.getString("error");
					// Forward the event to any listener
					if (this.requestDelegate != null) {
						requestDelegate.onRequestFailed(message, request);
					}
					storage.sendDebugReport(message);

				} else if (!responseJSONObject.isNull("errors")) {

					JSONObject error = responseJSONObject.getJSONObject("errors");
					message = error.getString("error");
					// Forward the event to any listener
					if (this.requestDelegate != null) {
						requestDelegate.onRequestFailed(message, request);
					}

					storage.sendDebugReport(message);

				} else {
					// Neither key is present, so the stored StatusInfo has a null message and
					// onPostExecute shows nothing.
					message = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			StatusInfo statusInfo = new StatusInfo();
			// Keeps the real HTTP status, for example 422, unlike the -1 used for transport
			// failures.
			statusInfo.statusCode = responseObject.getStatusCode();
			statusInfo.message = message;
			error = statusInfo;

		}

	}

}

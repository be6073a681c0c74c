/*
 * Runs one HTTP GET and passes the outcome to an IRequestDelegate. onPreExecute checks for an
 * active network; when there is none, it shows a toast, reports a failure and cancels the task.
 * doInBackground builds a UrlRequest with this task as its callback model and executes it. The
 * request's completion callbacks, onRequestFailed and onRequestFinished, store a StatusInfo in the
 * error field when something goes wrong. onPostExecute then reads that field and toasts its
 * message.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.MessageRequest;
import com.tibco.tibbr.android.request.SubjectRequestModel;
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

import org.json.JSONObject;

public final class GetRequestTask extends com.raweng.async.AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private Context context;
	/**
	 * Set by onRequestFailed or by a non-success onRequestFinished, then read by onPostExecute;
	 * doInBackground clears it first so a stale error cannot carry over.
	 */
	private StatusInfo error = null;
	private String url = null;

	private IRequestDelegate delegate = null;
	private TibbrUtils storage;
	final GetRequestTask self;
	/**
	 * Used as the keep-alive flag only when SSL certificate validation is on; otherwise keep-alive
	 * is forced to true.
	 */
	public boolean secureRequest;
	private int responseCode;
	/**
	 * Handed to the request as its params in doInBackground.
	 */
	private List<org.apache.http.NameValuePair> body;

	public GetRequestTask(Context context, IRequestDelegate delegate) {

		this.context = context;
		self = this;
		this.delegate = delegate;
		storage = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object[] parameters) {

		try {

			error = null;

			// The first parameter must be the URL String; an empty array or a non-String value
			// throws, the outer catch logs it, and no request is sent.
			url = (String) parameters[0];

			ResponseParser responseParser = new ResponseParser();
			/**
			 * Initialize the HTTP URL request with desired parameters
			 */
			com.tibco.tibbr.http.UrlRequest request = new com.tibco.tibbr.http.UrlRequest(url, this, context);

			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = secureRequest;
			} else {
				request.keepAlive = true;
			}

			try {

				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.params = body;
				request.response = responseParser;
				request.cacheable = false;
				
				/** Executes the request */
				request.execute();

			} catch (Exception e) {
				Logger.getLogger(SubjectRequestModel.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, e);
		}

		// Results travel through the callbacks and the error field, so the return value is always
		// null.
		return null;
	}

	@Override
	protected final void onPreExecute() {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		// A null active network means no connectivity: the delegate gets an empty-string failure
		// with no request object, and cancel(true) asks the task to stop.
		if (activeNetwork == null) {

			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			delegate.onRequestFailed("", null);
			cancel(true);

		}
	}

	@Override
	public final void setStatus(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (error != null) {

			if (error.message != null) {

				// Certificate errors whose text contains "No peer certificate" are not toasted;
				// any other non-null message is shown briefly.
				if (!(error.message.contains("No peer certificate")))
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onRequestFailed(Object error,final IURLRequest request) {

		StatusInfo statusInfo = new StatusInfo();
		// -1 marks a transport failure rather than an HTTP status.
		statusInfo.statusCode = -1;
		// The error argument is cast to Exception, so callers must pass an Exception here.
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		this.error = statusInfo;

		// Forward the event to any listener
		if (error != null)
			delegate.onRequestFailed(error, request);

		storage.sendDebugReport(error.toString());

	}

	@Override
	public final void onRequestFinished(IURLRequest request) {

		IResponse responseObject = request.getResponse();
		Object response = responseObject.getBody();
		JSONObject responseJSONObject = (JSONObject) response;
		// A null body skips both branches, so no error is recorded and the delegate is not called.
		if (responseJSONObject != null) {
			/** No error occurred */
			if (responseObject.getStatusCode() == HttpURLConnection.HTTP_OK || responseObject.getStatusCode() == HttpURLConnection.HTTP_CREATED) {

				// Forward the event to any listener
				delegate.onRequestFinished(request);

			} else {

				/**
				 * Looks like something went wrong, populate the error Object
				 * with error information (if any is provided by client tibbr)
				 */

				String message = null;
				try {

					// The server's text is looked up under a top-level "error" key first, then
					// under "errors" -> "error"; the first one found is wrapped in an Exception
					// for the delegate and also sent as a debug report.
					if (!responseJSONObject.isNull("error")) {
						message = responseJSONObject.getString("error");
						if (delegate != null)
							delegate.onRequestFailed(new Exception(message), request);
						storage.sendDebugReport(message);

					} else if (!responseJSONObject.isNull("errors")) {

						JSONObject errorObject = responseJSONObject.getJSONObject("errors");
						message = errorObject.getString("error");
						if (delegate != null)
							delegate.onRequestFailed(new Exception(message), request);
						storage.sendDebugReport(message);

					} else {
						// Neither key is present, so the StatusInfo below keeps the HTTP status
						// but has a null message, and onPostExecute shows nothing.
						message = null;
					}

				} catch (Exception e) {
					// A malformed error body is only reported; the StatusInfo below is still
					// stored with whatever message had been read.
					storage.sendDebugReport(e.toString());
					e.printStackTrace();

				}

				StatusInfo statusInfo = new StatusInfo();
				// Unlike a transport failure, this keeps the real HTTP status, for example 404.
				statusInfo.statusCode = responseObject.getStatusCode();
				statusInfo.message = message;
				error = statusInfo;
			}
		}
	}

}

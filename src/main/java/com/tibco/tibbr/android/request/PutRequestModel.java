package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The Class PutRequestModel.
 */
public class PutRequestModel extends
		AsyncTaskBase<Object, Object, Object> implements
		IRequestModel {

	/**
	 * The context.
	 */
	Context context;

	/**
	 * The url.
	 */
	private String url = null;

	/**
	 * The request body.
	 */
	private List<NameValuePair> params;

	/**
	 * The result.
	 */
	StatusInfo result = null;

	/** The use cache. */
	public boolean useCache;


	/**
	 * Request Delegates.
	 */
	public IRequestDelegate delegate;

	private int requestCode;

	private TibbrUtils errorReporter;

	/**
	 * Instantiates a new put request model.
	 * 
	 * @param context
	 *            the context
	 */
	public PutRequestModel(Context context) {
		this.context = context;
		errorReporter = new TibbrUtils(this.context);
	}

	/**
	 * Run an asynchronous http request.
	 * 
	 * @param Objects
	 *            the objects
	 */
	@Override
	protected final Object doInBackground(Object... Objects) {

		try {
			result = null;
			// Objects must hold the url, then the params list.
			url = (String) Objects[0];
			params = (List<NameValuePair>) Objects[1];

			ResponseParser parser = new ResponseParser();

			UrlRequest request = new UrlRequest(url, this, this.context);
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}
			try {
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "PUT";
				request.response = parser;
				request.params = params;
				request.cacheable = false;
				request.execute();
			} catch (Exception e) {
				Logger.getLogger(PutRequestModel.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(PutRequestModel.class.getName()).log(Level.SEVERE,
					null, e);
		}

		return null;
	}

	/**
	 * Called when the request is about to execute.
	 */
	@Override
	protected final void onPreExecute() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork == null) {
			cancel(true);
		}
		// The superclass hook runs even after a cancel.
		super.onPreExecute();
	}
	
	@Override
	public final void setStatus(int requestCode) {
		this.requestCode = requestCode;
	}

	/**
	 * Called when UI logic is to be executed this method can perform operations like notifying
	 * the user based on the result.
	 * 
	 * @param result
	 *            The result of the request.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);

	}

	String errorMessage = null;
	/**
	 * Handler() binds to the looper of the thread that builds this model, so toasts posted from
	 * the callbacks run on that thread. The model must be constructed on a thread that has a
	 * looper.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// Blank messages and messages containing "No peer certificate" are not toasted.
			if (errorMessage != null && errorMessage.toString().trim().length() > 0) {
				if (!errorMessage.contains("No peer certificate")) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	};

	 /**
     * Called when the request fails.
     * 
     * @param error The error.
     * @param urlRequest The UrlRequest
     */
	@Override
	public void onRequestFailed(Object error, IURLRequest urlRequest) {
		// The delegate is told before the error is inspected. error must be non-null here, because
		// toString is called before the null check. A non-Exception error fails the cast inside
		// the try, so no toast is posted.
		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, urlRequest);
		}
		errorReporter.sendDebugReport(error.toString());
		if (error != null) {
			try {
				StatusInfo status = new StatusInfo();
				status.statusCode = -1;
				status.message = ((Exception) error).getLocalizedMessage();
				result = status;
				errorMessage = result.message;
				messageHandler.sendEmptyMessage(0);
			} catch (Exception e) {

			}
		}
	}

	/**
     * Called when the request completes.
     * 
     * @param urlRequest The UrlRequest
     */
	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		// The delegate always gets onRequestFinished first, and may then also get onRequestFailed
		// for an error body.
		if (this.delegate != null) {
			this.delegate.onRequestFinished(urlRequest);
		}
		IResponse response = urlRequest.getResponse();
		JSONObject errorObject = null;
		Object obj = response.getBody();
		// Content that is not a JSONObject is ignored.
		if (obj instanceof JSONObject) {
			errorObject = (JSONObject) obj;
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				try {
					// A top-level "error" takes precedence over "errors.error". Both forms post a
					// toast.
					if (!errorObject.isNull("error")) {
						errorMessage = errorObject.getString("error");
						if (this.delegate != null) {
							this.delegate.onRequestFailed(new Exception(errorMessage),
									urlRequest);

						}
						errorReporter.sendDebugReport(errorMessage);
						messageHandler.sendEmptyMessage(0);
					}
					else if (!errorObject.isNull("errors")) {
						errorMessage = errorObject.getJSONObject("errors")
								.getString("error");
						if (this.delegate != null) {
							this.delegate.onRequestFailed(new Exception(errorMessage),
									urlRequest);

						}
						errorReporter.sendDebugReport(errorMessage);
						messageHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}
			}
		}

	}
}

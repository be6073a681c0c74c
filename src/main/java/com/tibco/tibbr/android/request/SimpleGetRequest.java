/*
 * Runs a plain GET in the background and hands the outcome straight to a delegate without parsing
 * the body. The request calls back onRequestFinished or onRequestFailed on this object, and both
 * forward to the delegate. Cancellation is routed to the failure path, and onPreExecute reports a
 * missing network to the delegate before cancelling.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents requests used to perform Simple GET operation.
 */
public class SimpleGetRequest extends AsyncTaskBase<Object, Integer, Object> implements
		IRequestModel {

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public SimpleGetRequest(Context context) {
		this.context = context;
		this.self = this;
		fileStore = new TibbrUtils(this.context);
	}

	private Context context;
	public IRequestDelegate delegate;
	public boolean useCache;
	public boolean retryEnabled;
	final SimpleGetRequest self;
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

		try {

			error = null;
			// params must hold the URL at index 0 and, at index 1, the endpoint, which is passed
			// on as resultText.
			url = (String) params[0];
			endpoint = (String) params[1];

			// A task already cancelled at this point takes the failure path instead of making a
			// request.
			if (isCancelled()) {
				onRequestFailed("", null);
			}

			else {

				final ResponseParser parser = new ResponseParser();

				final UrlRequest request = new UrlRequest(url, this, this.context);

				// Keep-alive follows useCache only while certificate validation is on.
				if (AppSettings.isValidateSslCert()) {
					request.keepAlive = useCache;
				} else {
					request.keepAlive = true;
				}

				try {
					request.headers = TibbrUtils.getDefaultHeaders();
					request.method = "GET";
					request.response = parser;
					request.resultText = endpoint;
					request.cacheable = true;
					request.execute();

				} catch (Exception e) {
					Logger.getLogger(SimpleGetRequest.class.getName()).log(Level.SEVERE, null, e);

				}
			}

		} catch (Exception e) {
			Logger.getLogger(SimpleGetRequest.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	String endpoint = null;

	private String url = null;

	Object lastFailure = null;
	private StatusInfo error = null;
	private TibbrUtils fileStore;

	@Override
	protected void onPreExecute() {

		ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// The delegate must be set before execute: it is called here without a null check, and
		// with a message string rather than an exception.
		if (activeNetInfo == null) {
			// if network is not connected
			this.delegate.onRequestFailed(
					this.context.getString(R.string.no_internet_connection_error_text), null);
			cancel(true);
			return;
		}
	}

	/**
	 * Request failed
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		// The delegate hears of the failure before the status is recorded. error must be an
		// Exception, as the cast requires; status -1 marks a failure with no HTTP status.
		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, request);
		}

		final StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		lastFailure = error;
		this.error = statusInfo;

		// Sending debug report
		fileStore.sendDebugReport(lastFailure.toString());
	}

	/**
	 * Request finished.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		// A response that arrives after cancellation is turned into a failure with an empty
		// message instead of reaching the delegate as a success.
		if (!isCancelled()) {
			this.delegate.onRequestFinished(request);
		}

		else {
			this.onRequestFailed(new Exception(""), request);
		}
	}
}

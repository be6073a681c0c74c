/*
 * Sends a POST with optional form parameters in the background and hands the outcome to the
 * IRequestDelegate given to the constructor. onPreExecute first checks for an active network; if
 * there is none, it shows a toast, reports a failure and cancels the task. Otherwise
 * doInBackground builds a UrlRequest that points back at this task, and its onRequestFinished and
 * onRequestFailed callbacks record a StatusInfo in result and notify the delegate. params and
 * useCache are public and are set before execute.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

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
import com.raweng.async.AsyncTaskBase;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class PostRequestTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private final Context context;
	private StatusInfo result = null;
	/**
	 * Private and never reassigned in this class, so every request this task sends is a POST.
	 */
	private String method = "POST";
	private IRequestDelegate delegate;
	private String requestUrl;
	private int requestCode;
	public List<NameValuePair> params;
	public boolean useCache;
	private TibbrUtils errorReporter;

	public PostRequestTask(Context context, IRequestDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
		this.errorReporter = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try { 
			result = null;
			// Only params[0], the URL, is read; the form data comes from the params field instead.
			requestUrl = (String) params[0];

			ResponseParser response = new ResponseParser();
			UrlRequest request = null;

			try {
				request = new UrlRequest(requestUrl, this, context);

				if (AppSettings.isValidateSslCert()) {
					// This will set KeepAlive to value useCache
					request.keepAlive = useCache;
				} else {
					// This will change the keepAlive to TRUE, a bypass to Valid Certificate check
					request.keepAlive = true;
				}

				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = method;
				request.response = response;
				request.cacheable = false;

				if(this.params != null){
					request.params = this.params;
				}

				request.execute();

			} catch (Exception ex) {
				Logger.getLogger(ParamPutRequestTask.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(ParamPutRequestTask.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		 // check for internet connection before starting execution
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, the user sees a toast, the delegate gets an empty-string error
		// and a null request, and the task is cancelled.
		if(networkInfo == null){
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			delegate.onRequestFailed("", null);
			cancel(true);
		}
	}

	@Override
	public final void setStatus(int reqCode) {
		this.requestCode = reqCode;
	}

	@Override
	protected final void onPostExecute(Object result) {
	}

	@Override
	public final void onRequestFailed(Object _error, IURLRequest request) {

		StatusInfo status_info = new StatusInfo();
		status_info.statusCode = -1;
		// _error must be an Exception for this cast; status -1 marks a failure that has no HTTP
		// response.
		status_info.message = ((Exception) _error).getLocalizedMessage();

		result = status_info;
		if(delegate != null){
			delegate.onRequestFailed(_error,request);
		}
		errorReporter.logExceptionReport(ParamPutRequestTask.class.getSimpleName(),(Exception)_error);
	}

	@Override
	public final void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();
		String errorReason = null;

		// Only 200 and 201 are success; a 204, for example, goes to the error path.
		if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201) ) {
			if(delegate != null){
				delegate.onRequestFinished(request);
			}

		} else {
			JSONObject jResponse =  (JSONObject)response.getBody();

			try {
				// When a reason is found, the delegate's failure callback receives the request
				// object in the error argument, and the reason text is only logged. If neither
				// field is present, the delegate gets no callback on this path.
				if (jResponse != null && ! jResponse.isNull("error")) {
					errorReason = jResponse.getString("error");
					if(delegate != null){
						delegate.onRequestFailed(request, request);
					}
					errorReporter.logErrorMessage(ParamPutRequestTask.class.getSimpleName(),errorReason);
				} else if (jResponse  != null && ! jResponse.isNull("errors")) {
					JSONObject err = jResponse.getJSONObject("errors");
					errorReason = err.getString("error");
					if(delegate != null){
						delegate.onRequestFailed(request, request);
					}
					errorReporter.logErrorMessage(ParamPutRequestTask.class.getSimpleName(),errorReason);
				}
			} catch (Exception e) {
				errorReporter.logExceptionReport(ParamPutRequestTask.class.getSimpleName(),e);
				e.printStackTrace();
			}

			// result holds the HTTP status with the parsed reason, or with null when none was
			// found.
			StatusInfo status_info = new StatusInfo();
			status_info.statusCode = response.getStatusCode();
			status_info.message = errorReason;

			result = status_info;
		}
	}
}

/*
 * Runs one GET on a background thread and passes the outcome to a delegate. doInBackground builds
 * a UrlRequest with this task as its IRequestModel, so the request later calls onRequestFinished
 * or onRequestFailed on this task. Those callbacks record a StatusInfo in result and forward
 * success or failure to delegate. The caller sets endpoint, useCache and delegate before execute,
 * because doInBackground and the callbacks read them then.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;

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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRequestTask extends AsyncTaskBase<Object, Integer, Object> implements
IRequestModel {

	private Context context;
	public IRequestDelegate delegate;
	private UrlRequest request;
	private Object failure;
	private StatusInfo result;
	private int requestCode;
	/**
	 * Copied into the request's resultText before it runs; it stays null if the caller never sets
	 * it.
	 */
	public String endpoint;
	private String url;
	public boolean useCache;

	private TibbrUtils errorReporter;


	public GetRequestTask(Context context) {
		this.context = context;
		this.errorReporter = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... params) {

		try {
			result = null;
			// params[0] must be the URL String; a missing or non-String argument throws, the outer
			// catch only logs it, and no callback fires.
			url = (String) params[0];
			final ResponseParser response = new ResponseParser();
			request = new UrlRequest(url, this, context);

			if (AppSettings.isValidateSslCert()) {
				// This will set KeepAlive to value useCache
				request.keepAlive = this.useCache;
			} else {
				// This will change the keepAlive to TRUE, a bypass to Valid Certificate check
				request.keepAlive = true;
			}

			try {
				request.resultText = endpoint;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = response;
				request.cacheable = true;
				request.execute();

			} catch (Exception ex) {
				// Errors while configuring or executing are logged and swallowed; doInBackground
				// returns null on every path, so onPostExecute receives null.
				Logger.getLogger(GetRequestTask.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(GetRequestTask.class.getName()).log(Level.SEVERE,
					null, ex);
		}
		return null;

	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	public final void setStatus(int reqCode) {
		this.requestCode = reqCode;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);

	}

	@Override
	public void onRequestFailed(Object _error, IURLRequest request) {

		StatusInfo status_info = new StatusInfo();
		// Status -1 marks a failure that has no HTTP response; _error must be an Exception or the
		// cast on the next line throws.
		status_info.statusCode = -1;
		status_info.message = ((Exception) _error).getLocalizedMessage();

		failure = _error;
		result = status_info;
		if(delegate != null){
			delegate.onRequestFailed(_error,request);
		}
		errorReporter.sendDebugReport(_error.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();
		JSONObject jResponse = (JSONObject) response.getBody();
		String errorReason = null;

		// Only 200 and 201 count as success; any other code, for example 404, takes the error path
		// below.
		if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
			delegate.onRequestFinished(request);

		} else {
			try {
				// The reason is read from a top-level "error" string, or else from "error" inside
				// an "errors" object; if neither is present, errorReason stays null and the
				// delegate still gets a failure with a null reason.
				if (!jResponse.isNull("error")) {
					errorReason = jResponse.getString("error");
					errorReporter.sendDebugReport(errorReason);
				} else if (!jResponse.isNull("errors")) {
					JSONObject err = jResponse.getJSONObject("errors");
					errorReason = err.getString("error");
					errorReporter.sendDebugReport(errorReason);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			StatusInfo status_info = new StatusInfo();
			status_info.statusCode = response.getStatusCode();
			status_info.message = errorReason;

			result = status_info;
			if(delegate != null){
				delegate.onRequestFailed(errorReason,request);
			}
		}
	}

}

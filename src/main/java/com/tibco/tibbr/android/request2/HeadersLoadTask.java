/*
 * Fetches one resource with a GET request on a background thread and, on a 200 or 201 reply,
 * builds a Subject2 from the JSON body into the public result field before notifying the delegate.
 * The task passes itself to UrlRequest as the callback target, so replies come back through
 * onRequestFinished or onRequestFailed. Those callbacks record any failure as a StatusInfo in
 * error, and onPostExecute reads it to decide whether to show a toast. The URL must be the first
 * argument to execute.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadersLoadTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	public boolean cacheEnabled;
	public Subject2 result;
	private Context context;
	private int requestLimit;
	private StatusInfo error = null;
	private String url = null;
	public IRequestDelegate delegate;
	private TibbrUtils errorLogger;
	final HeadersLoadTask self;

	public HeadersLoadTask(final Context context, IRequestDelegate delegate) {
		this.context = context;
		self = this;
		this.delegate = delegate;
		errorLogger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {

			// Clears any earlier failure so onPostExecute reports only what this request sets.
			error = null;
			url = (String) params[0];
			ResponseParser responseParser = new ResponseParser();
			UrlRequest req = new UrlRequest(url, self, context);
			// With certificate validation on, keep-alive follows cacheEnabled; with validation off
			// it is always on.
			if(AppSettings.isValidateSslCert())
			{
				req.keepAlive=cacheEnabled;
			}
			else
			{
				req.keepAlive=true;
			}
			try {
				req.headers = TibbrUtils.getDefaultHeaders();
				req.method = "GET";
				req.resultText = "headers";
				req.response = responseParser;
				req.cacheable = false;
				req.execute();
			} catch (Exception e) {
				Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	@Override
	public final void setStatus(int requestLimit) {
		this.requestLimit = requestLimit;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// Messages containing "No peer certificate" are not toasted; any other non-null message is
		// shown briefly.
		if (error != null) {

			if (error.message != null) {
				if (!error.message.contains("No peer certificate"))
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onRequestFailed(Object o, IURLRequest iURLRequest) {
		StatusInfo responseStatus = new StatusInfo();
		// -1 marks a failure with no HTTP status; the failure object is read as an Exception for
		// its localized message.
		responseStatus.statusCode = -1;
		responseStatus.message = ((Exception) o).getLocalizedMessage();
		error = responseStatus;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(o, iURLRequest);
		}
		errorLogger.sendDebugReport(o.toString());

	}

	@Override
	public void onRequestFinished(IURLRequest iURLRequest) {
		IResponse httpResponse = iURLRequest.getResponse();
		JSONObject result = (JSONObject) httpResponse.getBody();
		// A null body returns without setting error, so onPostExecute shows nothing.
		if (result == null) {
			return;
		}
		if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 201) {
			Subject2 subject = new Subject2(result);
			this.result = subject;
			this.delegate.onRequestFinished(iURLRequest);
		} else {
			String message = null;
			try {
				// The text comes from a top-level "error" string, else from "errors"."error"; for
				// example, a 403 with {"errors":{"error":"Forbidden"}} gives "Forbidden". A body
				// with neither key leaves message null.
				if (!result.isNull("error")) {
					message = result.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(error, iURLRequest);
					}
					errorLogger.sendDebugReport(message);
				} else if (!result.isNull("errors")) {

					JSONObject errors = result.getJSONObject("errors");
					message = errors.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(error, iURLRequest);
					}
					errorLogger.sendDebugReport(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Status is recorded even when parsing failed; with a null message onPostExecute shows
			// no toast.
			StatusInfo responseStatus = new StatusInfo();
			responseStatus.statusCode = httpResponse.getStatusCode();
			responseStatus.message = message;
			error = responseStatus;
		}
	}

}

/*
 * Fetches a user record with a GET request, keeps it as a User, and saves its title and department
 * as the logged-in user's settings. onPreExecute cancels the task when no network is active, and
 * doInBackground builds a UrlRequest with this task as its callback target. onRequestFinished and
 * onRequestFailed notify delegate and record any failure in error. onPostExecute shows that
 * failure as a short toast unless it is a certificate error.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.User;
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

public class SubjectFetchTask extends AsyncTaskBase<Object, Integer, Object>implements IRequestModel {

	private int requestCode;
	public IRequestDelegate delegate;
	public boolean cacheable;
	private Context context = null;
	/**
	 * User built from the last successful reply.
	 */
	private User subject;
	private String url = null;
	private String payload;

	private StatusInfo error = null;

	private TibbrUtils errorLogger;

	public SubjectFetchTask(Context context) {
		this.context = context;
		errorLogger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		try {
			error = null;
			url = (String) params[0];
			payload = (String) params[1];

			ResponseParser response = new ResponseParser();
			UrlRequest request = new UrlRequest(url, this, context);
			if (AppSettings.isValidateSslCert())
				request.keepAlive = cacheable;
			else
				request.keepAlive = true;
			try {

				request.resultText = payload;
				request.headers = TibbrUtils.getDefaultHeaders();

				request.method = "GET";
				request.response = response;
				request.cacheable = false;
				request.execute();

			} catch (final Exception e) {
				Logger.getLogger(SubjectFetchTask.class.getName()).log(Level.SEVERE, null, e);
			}
		} catch (final Exception e) {
			Logger.getLogger(SubjectFetchTask.class.getName()).log(Level.SEVERE, null, e);
		}

		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if ((cm.getActiveNetworkInfo()) == null) {
			cancel(true);
		}
	}

	@Override
	public final void setStatus(final int code) {
		requestCode = code;
	}

	@Override
	protected final void onPostExecute(final Object result) {

		if ((error != null) && (error.message != null)) {

			if (!(error.message.contains("No peer certificate"))) {
				Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	@Override
	public void onRequestFailed(final Object error, final IURLRequest request) {

		// A failure with no HTTP reply is recorded with status -1 and the exception's localized
		// message, replacing any earlier one.
		StatusInfo errorInfo = new StatusInfo();
		errorInfo.statusCode = -1;
		errorInfo.message = ((Exception) error).getLocalizedMessage();
		this.error = errorInfo;

		if(delegate != null) {
			delegate.onRequestFailed(error, request);
		}

		errorLogger.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(final IURLRequest request) {
		String errorMessage = null;
		IResponse response = request.getResponse();
		JSONObject json = (JSONObject) response.getBody();

		// With a null body neither the delegate nor error is touched, whatever the status code.
		if (json != null) {
			if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
				// A 200 or 201 reply builds the User, then saves the trimmed title and department,
				// using an empty string when a field is missing or JSON null. A JSON error at this
				// step is only printed, and the delegate is still told the request finished.
				subject = new User(json);

				try {
					AppSettings.setLoggedInUserTitle(json
							.isNull("title") ? "" : (json
							.getString("title")).trim());
					AppSettings
							.setLoggedInUserDept(json.isNull("department") ? ""
									: (json.getString("department")).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				delegate.onRequestFinished(request);
			} else {



				try {
					// Error bodies send a plain String message to the delegate, taken from
					// top-level "error" first and then from errors.error. With neither key, the
					// delegate hears nothing and the recorded message is null, so no toast is
					// shown.
					if ((!json.isNull("error"))) {
						errorMessage = json.getString("error");

						if (delegate != null) {
							delegate.onRequestFailed(errorMessage, request);
						}

						errorLogger.sendDebugReport(errorMessage);
					} else if ((!json.isNull("errors"))) {
						errorMessage = json.getJSONObject("errors").getString(
								"error");

						if (delegate != null) {
							delegate.onRequestFailed(errorMessage, request);
						}
						errorLogger.sendDebugReport(errorMessage);
					}
				} catch (Exception ex) {
					errorLogger.sendDebugReport(ex.toString());
					ex.printStackTrace();
				}

				StatusInfo errorInfo = new StatusInfo();
				errorInfo.statusCode = response.getStatusCode();
				errorInfo.message = errorMessage;

				error = errorInfo;
			}
		}
	}
}

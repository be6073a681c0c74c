/*
 * Submits a form to a URL with the HTTP method held in httpMethod, sending name/value pairs and a
 * text payload, and reports the result to delegate. onPreExecute cancels the task when no network
 * is active, and doInBackground builds a UrlRequest with this task as its callback target.
 * onRequestFinished and onRequestFailed record a StatusInfo in error, which onPostExecute shows as
 * a long toast. httpMethod, and the three OAuth fields if they are used, must be set before the
 * task runs, because doInBackground reads them when it builds the request.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.tablet.UIRemoveMessageTabletSubject;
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

public class FormSubmitTask extends AsyncTaskBase<Object, Integer, Object>
		implements IRequestModel {

	private int requestCode;
	public IRequestDelegate delegate;
	final int methodGet = 1;
	final int methodPost = 2;
	public boolean cacheable;
	private Context context = null;
	private List<NameValuePair> params;
	private String url = null;
	private String payload;
	StatusInfo error = null;
	/**
	 * Text of the most recent failure, replaced on every failure, while error keeps the first one.
	 */
	String lastError = null;
	public String httpMethod = "";
	public String oauthKey = null;
	public String oauthSecret = null;
	public String oauthToken = null;
	private JSONObject errors = null;

	private TibbrUtils logger;

	public FormSubmitTask(Context context) {
		super();
		this.context = context;
		logger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(final Object... params1) {
		try {
			error = null;

			// params1 must hold the URL, a List of NameValuePair form fields and the payload
			// string, in that order; a value of the wrong type throws and is only logged.
			url = (String) params1[0];
			params = (List<NameValuePair>) params1[1];
			payload = (String) params1[2];

			final ResponseParser response = new ResponseParser();
			final UrlRequest request = new UrlRequest(url, this, context);
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = cacheable;
			} else {
				request.keepAlive = true;
			}

			try {

				request.resultText = payload;
				request.headers = TibbrUtils.getDefaultHeaders();

				request.method = httpMethod;
				request.response = response;
				request.params = params;
				request.cacheable = false;

				// The OAuth values are passed to addFile only when all three are set; if any one
				// is null the request goes out without them.
				if ((oauthKey != null) && (oauthSecret != null)
						&& (oauthToken != null)) {
					request.addFile(oauthKey, oauthSecret, oauthToken);
				}

				request.execute();
			} catch (final Exception e) {
				Logger.getLogger(FormSubmitTask.class.getName()).log(Level.SEVERE, null, e);
			}
		} catch (final Exception e) {
			Logger.getLogger(FormSubmitTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network the task is cancelled before the background step.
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

		// Only a non-blank message is shown, and a certificate error containing "No peer
		// certificate" is never shown.
		if ((error != null) && (error.message != null) && error.message.trim().toString().length() > 0) {

			if (!(error.message.contains("No peer certificate"))) {
				if ((context instanceof UIAnnounceScreen)
						|| (context instanceof UIRemoveMessageSubject)) {
					Toast.makeText(context, error.message,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, error.message, Toast.LENGTH_LONG)
							.show();
				}
			}

		}
	}

	@Override
	public void onRequestFailed(final Object error, final IURLRequest request) {
		// Keeps the first failure of a run in error so that a later failure cannot replace it;
		// doInBackground clears error at the start of each run.
		final StatusInfo errorInfo = new StatusInfo();
		errorInfo.statusCode = -1;
		errorInfo.message = ((Exception) error).getLocalizedMessage();
		if(this.error == null) {
			this.error = errorInfo;
		}
		lastError = ((Exception) error).getLocalizedMessage();

		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, request);
		}

		logger.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(final IURLRequest request) {
		String errorMessage = null;
		final IResponse response = request.getResponse();
		// On 200 or 201 the delegate is told the request finished and nothing is recorded in
		// error.
		if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
			delegate.onRequestFinished(request);

		} else {

			final JSONObject json = (JSONObject) response.getBody();

			// The default message depends on the screen that owns the context: the announce screen
			// gets a generic error text, the two remove-subject screens get none, and any other
			// screen gets the invalid-users hint.
			if ((context instanceof UIAnnounceScreen)) {
				errorMessage = context.getResources().getString(
						R.string.error_message_error_text);
			} else if (!(context instanceof UIRemoveMessageSubject)
					&& !(context instanceof UIRemoveMessageTabletSubject)) {
				errorMessage = context.getResources().getString(

				R.string.subject_users_are_invalid_hint_text);
			}

			try {
				// A non-blank top-level "error" replaces the default, and a nested errors.error
				// then replaces both. For example, on any other screen the body
				// {"error":"","errors":{"error":"Name taken"}} keeps the hint after this step and
				// ends with "Name taken".
				if ((!json.isNull("error"))) {

					if (json.getString("error").toString().trim().length() > 0) {
						errorMessage = json.getString("error");
					}

					logger.sendDebugReport(errorMessage);
				}

			} catch (final Exception ex) {
				logger.sendDebugReport(ex.toString());
				ex.printStackTrace();
			}

			try {
				// If the body has no "errors" object, or is null, the exception is ignored and the
				// message chosen so far stands.
				errors = json.getJSONObject("errors");

				if ((errors != null) && (!(errors.isNull("error")))) {
					errorMessage = errors.getString("error");
					logger.sendDebugReport(errorMessage);
				}
			} catch (final Exception ex) {

			}
			final StatusInfo errorInfo = new StatusInfo();
			errorInfo.statusCode = response.getStatusCode();
			errorInfo.message = errorMessage;

			this.error = errorInfo;
			if (delegate != null) {

				// The delegate receives the StatusInfo itself as the error object, not an
				// exception.
				delegate.onRequestFailed(this.error, request);
			}

		}
	}

}

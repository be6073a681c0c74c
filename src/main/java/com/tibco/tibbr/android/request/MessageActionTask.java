/*
 * Sends one action request on a message, such as a vote up, answer accept or unaccept, or convert
 * to answer, and reports the result to delegate. The execute arguments are the URL, the HTTP
 * method, the action label, and an optional POST parameter list. onPreExecute stops the task when
 * there is no active network; otherwise the non-cacheable request answers through
 * onRequestFinished or onRequestFailed. On success the action label chooses how the body is parsed
 * into a public result field; on failure error is filled and onPostExecute toasts its message.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Answer;
import com.tibco.tibbr.android.model.Message2;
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
 * 
 * Performs an action request on a message (vote up, accept, convert to answer, ...)
 * 
 */
public class MessageActionTask extends AsyncTaskBase<Object, Object, Object>
		implements IRequestModel {
	public IRequestDelegate delegate;
	public boolean useCache;
	String url;
	private List<NameValuePair> postParams;
	String action, method;
	/**
	 * Set only for the vote up, accept and unaccept actions.
	 */
	public Answer acceptResult;
	/**
	 * Set only for the convert to answer action.
	 */
	public Message2 convertResult;
	public Message2 secondaryResult;
	Context context = null;
	StatusInfo error = null;
	public MessageDataSource requestHelper;
	TibbrUtils errorLogger;
	private int requestMode;

	public MessageActionTask(Context c) {

		super();
		this.context = c;
		errorLogger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... params) {

		try {

			error = null;
			url = (String) params[0];
			method = (String) params[1];
			action = (String) params[2];
			// A fourth argument is optional; when given it must be a List of NameValuePair and
			// becomes the request body parameters.
			if (params.length > 3)
				postParams = (List<NameValuePair>) params[3];

			ResponseParser response = new ResponseParser();
			UrlRequest request = new UrlRequest(url, this, this.context);

			// With certificate validation on, keepAlive follows useCache; otherwise it is always
			// true.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}

			try {

				// The action label travels with the request as its result text.
				request.resultText = action;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = method;
				if (postParams != null)
					request.params = postParams;
				request.response = response;
				request.cacheable = false;
				request.execute();

			} catch (Exception e) {

				Logger.getLogger(MessageActionTask.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {

			Logger.getLogger(MessageActionTask.class.getName()).log(Level.SEVERE,
					null, e);

		}

		return null;
	}

	@Override
	protected final void onPreExecute() {

		ConnectivityManager connMgr = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		// No active network means the toast is shown, delegate gets a failure with an empty string
		// and null request, and the task is cancelled, so delegate must be set before execute.
		if (activeNetwork == null) {

			Toast.makeText(
					this.context,
					this.context
							.getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();

			delegate.onRequestFailed("", null);
			cancel(true);
		}

	}

	/**
	 * Sets the request mode.
	 * 
	 * @param mode request mode
	 * 
	 */
	@Override
	public final void setStatus(int mode) {

		this.requestMode = mode;
	}

	@Override
	protected final void onPostExecute(Object result) {

		super.onPostExecute(result);

		// A message is toasted only when it is non-blank and lacks "No peer certificate"; errors
		// with only a status code stay silent.
		if (error != null) {
			// when error!=null the error
			// message will be displayed in
			// Toast
			if (error.message != null && error.message.trim().length() > 0) {
				if (!error.message.contains("No peer certificate")) {
					Toast.makeText(this.context, error.message,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onRequestFailed(Object aError, IURLRequest request) {

		StatusInfo anError = new StatusInfo();
		anError.statusCode = -1;
		// The failure object is cast to Exception, so a non-Exception value throws here.
		anError.message = ((Exception) aError).getLocalizedMessage();
		error = anError;

		if (delegate != null)
			delegate.onRequestFailed(aError, request);

		errorLogger.sendDebugReport(aError.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();

		// Only 200 and 201 count as success; every other code goes to the error branch.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

			// Actions are matched case-insensitively against localized string resources, so the
			// label passed to execute must equal one of them in the current locale.
			if (action
					.equalsIgnoreCase(context.getResources().getString(
							R.string.voteup_action_text))
					|| action
							.equalsIgnoreCase(context.getResources().getString(
									R.string.answer_accept_action))
					|| action
							.equalsIgnoreCase(context.getResources().getString(
									R.string.answer_unaccept_action))) {

				JSONObject json = (JSONObject) response.getBody();
				acceptResult = new Answer(json);
				delegate.onRequestFinished(request);

			} else if (action
					.equalsIgnoreCase(context.getResources().getString(
							R.string.convert_toAnswer_action))) {

				JSONObject json = ((JSONObject) response.getBody());
				convertResult = new Message2(json, context);
				delegate.onRequestFinished(request);
			} else {
				// Unrecognised actions notify the delegate without parsing the body.
				delegate.onRequestFinished(request);
			}

		} else {
			try {

				// A null body makes the isNull call below throw NullPointerException, which the
				// catch turns into a delegate failure with that exception.
				JSONObject json = ((JSONObject) response.getBody());
				if (!json.isNull("error")) {
					String errorStr = json.getString("error");
					StatusInfo anError = new StatusInfo();
					anError.statusCode = response.getStatusCode();
					anError.message = errorStr;
					error = anError;
					if (delegate != null)
						delegate.onRequestFailed(new Exception(error.message), request);
					errorLogger.sendDebugReport(error.toString());
				}

				else if (!json.isNull("errors")) {
					JSONObject errorsObject = json.getJSONObject("errors");
					String errorStr = errorsObject.getString("error");
					StatusInfo anError = new StatusInfo();
					anError.statusCode = response.getStatusCode();
					anError.message = errorStr;
					error = anError;
					if (delegate != null)
						delegate.onRequestFailed(new Exception(error.message), request);
					errorLogger.sendDebugReport(errorStr);
				} else {
					// With neither error key, the Exception passed to the delegate carries a null
					// message.
					StatusInfo anError = new StatusInfo();
					anError.statusCode = response.getStatusCode();
					error = anError;
					if (delegate != null)
						delegate.onRequestFailed(new Exception(error.message), request);
				}

			} catch (Exception e) {
				// Parse failures are reported to the delegate with the caught exception instead of
				// a StatusInfo message.
				errorLogger.sendDebugReport(e.toString());
				e.printStackTrace();
				if (delegate != null)
					delegate.onRequestFailed(e, request);
			}
		}

	}
}

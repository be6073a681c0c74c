/*
 * Sends a text payload to a URL with a PUT request while a cancelable progress dialog is on
 * screen. onPreExecute shows the dialog, and cancelling the dialog cancels the task.
 * doInBackground builds a UrlRequest with this task as its callback target unless the task is
 * already cancelled. The callbacks pass the outcome to delegate and record any failure in error;
 * onPostExecute then dismisses the dialog and shows that failure as a short toast.
 */
package com.tibco.tibbr.android.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PutRequestTask extends AsyncTaskBase<Object, Integer, Object>
		implements IRequestModel {

	private int requestCode;
	public IRequestDelegate delegate;
	private final Context context;
	private String url;
	private volatile boolean running = true;
	private String payload;
	public boolean cacheable;
	private ProgressDialog progressDialog;

	private StatusInfo error = null;
	private TibbrUtils logger;

	public PutRequestTask(Context context) {
		super();
		this.context = context;
		logger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(final Object... params) {

		// Because cancellation is checked first, cancelling the dialog before the background step
		// starts stops the request from being sent.
		if (!isCancelled()) {
			try {
				error = null;
				url = (String) params[0];
				payload = (String) params[1];

				final ResponseParser response = new ResponseParser();

				final UrlRequest request = new UrlRequest(url, this, this.context);
				if (AppSettings.isValidateSslCert()) {
					request.keepAlive = cacheable;
				} else {
					request.keepAlive = true;
				}
				try {

					request.resultText = payload;
					request.headers = TibbrUtils.getDefaultHeaders();

					request.method = "PUT";
					request.response = response;
					request.cacheable = false;
					request.execute();
				} catch (final Exception e) {
					Logger.getLogger(PutRequestTask.class.getName()).log(Level.SEVERE, null, e);
				}

			} catch (final Exception e) {
				Logger.getLogger(PutRequestTask.class.getName()).log(Level.SEVERE, null, e);
			}
		}

		return null;
	}

	@Override
	protected final void onPreExecute() {

		progressDialog = new ProgressDialog(context);

		progressDialog.setMessage(context.getResources().getString(
				R.string.sending_your_view_text));
		progressDialog.show();
		// The dialog is cancelable, so the user can abort the request; its cancel listener is what
		// ties the dialog to the task.
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						PutRequestTask.this.cancel(true);

					}
				});

	}

	@Override
	public final void setStatus(final int code) {
		requestCode = code;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// The dialog is dismissed before any toast, whether the request succeeded or failed.
		if (progressDialog != null) {
			progressDialog.dismiss();

		}

		if ((error != null) && (error.message != null)) {

			if (!(error.message.contains("No peer certificate"))) {
				Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	@Override
	protected final void onCancelled() {
		running = false;
	}

	@Override
	public void onRequestFailed(final Object error, final IURLRequest request) {
		// Every failure replaces error, so the toast shows the latest one; status -1 marks a
		// failure with no HTTP reply.
		final StatusInfo errorInfo = new StatusInfo();
		errorInfo.statusCode = -1;
		errorInfo.message = ((Exception) error).getLocalizedMessage();
		this.error = errorInfo;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, request);
		}
		logger.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(final IURLRequest request) {
		String errorMessage = null;
		final IResponse response = request.getResponse();

		if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
			if (delegate != null) {
				delegate.onRequestFinished(request);
			}

		} else {

			final JSONObject json = (JSONObject) response.getBody();

			try {
				// The delegate gets the message as a plain String, not an exception, and a
				// top-level "error" is preferred over errors.error. If the body has neither key,
				// or is null, the delegate is not notified and error carries a null message, so no
				// toast appears. For example, status 422 with {"errors":{"error":"Too long"}}
				// sends "Too long" to the delegate and to the toast.
				if ((json != null) && (!json.isNull("error"))) {
					errorMessage = json.getString("error");

					final String errorMessages = errorMessage;
					if (delegate != null) {
						delegate.onRequestFailed(errorMessages, request);
					}

					logger.sendDebugReport(errorMessage);
				} else if ((json != null) && (!json.isNull("errors"))) {
					errorMessage = json.getJSONObject("errors").getString(
							"error");

					if (delegate != null) {
						delegate.onRequestFailed(errorMessage, request);
					}
					logger.sendDebugReport(errorMessage);
				}
			} catch (final JSONException ex) {
				logger.sendDebugReport(ex.toString());
				ex.printStackTrace();
			}
			final StatusInfo errorInfo = new StatusInfo();
			errorInfo.statusCode = response.getStatusCode();
			errorInfo.message = errorMessage;

			this.error = errorInfo;
		}
	}
}

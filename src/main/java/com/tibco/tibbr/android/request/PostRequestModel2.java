/*
 * Sends a POST with form parameters and, if setCredentials supplied all three values beforehand,
 * one attached file. doInBackground reads the target URL, the parameter list and a result text
 * from params. It then runs a UrlRequest that reports to onRequestFinished or onRequestFailed;
 * these notify the public callback and store errorInfo, which onPostExecute only shows as a toast.
 * The callback must be set before execution, because the no-network path in onPreExecute and the
 * success path call it without a null check.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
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

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Performs POST requests.
 * 
 */
public class PostRequestModel2 extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {


	/** The status code. */
	private int statusCode;

	/** The context. */
	private final Context context;

	/** The URL. */
	public String url;

	/** The error info. */
	private StatusInfo errorInfo = null;

	/** The parameters. */
	private List<NameValuePair> params;
	/**
	 * Request target taken from params[0]. The public url field holds params[2] and becomes the
	 * request's resultText.
	 */
	private String url2;

	private String fieldName;
	private String fileUrl;
	private String fileName;

	public static HashMap headerCache = new HashMap();

	private TibbrUtils errorLogger;

	/**
	 * Initializes a new instance of the PostRequestModel2 class
	 * 
	 * @param context
	 *            the current Activity context
	 */
	public PostRequestModel2(final Context context) {
		this.context = context;
		errorLogger = new TibbrUtils(this.context);
	}

	/**
	 * Perform in background.
	 * 
	 * @param params the params
	 * @return the object
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			errorInfo = null;

			// params[0] is the target URL, params[1] a NameValuePair list and params[2] the result
			// text. A short array or wrong type is logged by the outer catch, and nothing is sent.
			url2 = (String) params[0];
			this.params = (List<NameValuePair>) params[1];
			url = (String) params[2];

			ResponseParser response = new ResponseParser();

			UrlRequest request = new UrlRequest(url2, this, context);

			// keepAlive follows secure only while certificate validation is on; otherwise it is
			// true.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.secure;
			} else {
				request.keepAlive = true;
			}

			try {

				request.resultText = url;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "POST";
				request.params = this.params;
				request.response = response;
				// Posts are never cached.
				request.cacheable = false;

				// The file is attached only when all three values from setCredentials are
				// non-null.
				if ((fieldName != null) && (fileUrl != null) && (fileName != null)) {
					request.addFile(fieldName, fileUrl, fileName);
				}

				request.execute();

			} catch (Exception ex) {
				Logger.getLogger(PostRequestModel2.class.getName()).log(Level.SEVERE, null, ex);
				// Exceptions here are routed to onRequestFailed, so the callback is told and
				// errorInfo is set.
				onRequestFailed(ex, request);
			}
		} catch (Exception ex) {
			Logger.getLogger(PostRequestModel2.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}

	/**
	 * On pre execute.
	 */
	@Override
	protected final void onPreExecute() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// With no network: a toast, then the callback receives an empty string and a null request,
		// then the task is cancelled.
		if (netInfo == null) {
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			callback.onRequestFailed("", null);
			cancel(true);
		}
	}

	@Override
	public final void setStatus(int iPriority) {
		statusCode = iPriority;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// Failures only raise a toast here, except those about a missing peer certificate.
		if (errorInfo != null) {
			if (errorInfo.message != null) {
				if (!errorInfo.message.contains("No peer certificate"))
					Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public IRequestDelegate callback;
	public boolean secure;

	/**
	 * Stores the file part that the next doInBackground attaches.
	 */
	public final void setCredentials(String fieldName, String fileUrl, String fileName) {
		this.fieldName = fieldName;
		this.fileUrl = fileUrl;
		this.fileName = fileName;
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// error must be an Exception, since its localized message is stored for the toast.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		errorInfo = status;
		if (callback != null) {
			callback.onRequestFailed(error, request);
		}
		errorLogger.sendDebugReport(error.toString());
	}

	/**
	 * Any message delivered to this handler sends a broadcast with a fixed action string.
	 */
	private Handler broadcastHandler = new Handler() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public final void handleMessage(final Message msg) {
			Intent intent = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			context.sendBroadcast(intent);
		}
	};

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();

		JSONObject result = (JSONObject) response.getBody();
		if (result != null) {
			// For any status but 200 or 201, the callback is always told, with an Exception
			// wrapping the message. When neither "error" nor "errors" is present, that message is
			// null.
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				String errorMsg = null;
				try {
					if (!result.isNull("error")) {
						errorMsg = result.getString("error");
						if (callback != null) {
							callback.onRequestFailed(new Exception(errorMsg), request);
						}
						errorLogger.sendDebugReport(errorMsg);
					} else if (!result.isNull("errors")) {
						errorMsg = result.getJSONObject("errors").getString("error");
						if (callback != null) {
							callback.onRequestFailed(new Exception(errorMsg), request);
						}
						errorLogger.sendDebugReport(errorMsg);
					} else if (callback != null) {
						callback.onRequestFailed(new Exception(errorMsg), request);
					}
				} catch (Exception e) {
					errorLogger.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorMsg;
				errorInfo = status;
			} else {
				// The success path calls the callback without a null check.
				callback.onRequestFinished(request);

			}
		}
	}
}

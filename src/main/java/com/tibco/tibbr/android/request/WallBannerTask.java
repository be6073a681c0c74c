/*
 * Fetches a single subject's wall banner as JSON, builds a Subject in the public banner field,
 * caches the raw JSON on disk and notifies the delegate. doInBackground issues a GET with this
 * task as callback. onRequestFinished handles the response, and onPostExecute only shows a toast
 * when an HTTP error was recorded.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.widget.Toast;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class for WallBannerTask data for collecting and parsing data.
 * 
 */
public class WallBannerTask extends
		com.raweng.async.AsyncTaskBase<Object, Integer, Object> implements
		IRequestModel {

	private Context context;
	/**
	 * Must be non-null whenever a 200 or 201 response arrives, since the success path calls it
	 * unconditionally.
	 */
	public IRequestDelegate delegate;
	private TibbrUtils errorReporter;
	public boolean useCache;
	final WallBannerTask self;

	private StatusInfo error = null;
	/**
	 * Filled from a successful response before the delegate is notified, so the delegate can read
	 * it.
	 */
	public Subject banner;

	private String url = null;
	private String requestType;
	private int requestMode;

	public WallBannerTask(Context c, IRequestDelegate delegate) {
		this.context = c;
		this.self = this;
		this.delegate = delegate;
		this.errorReporter = new TibbrUtils(context);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {
			error = null;
			url = (String) params[0];
			// params[1] is the request type, sent along as the request's resultText.
			requestType = (String) params[1];
			ResponseParser mCustomResponse = new ResponseParser();
			UrlRequest urlRequest = new UrlRequest(url, this, context);
			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = useCache;
			} else {
				urlRequest.keepAlive = true;
			}
			try {
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.resultText = requestType;
				urlRequest.method = "GET";
				urlRequest.response = mCustomResponse;
				// Unlike the list tasks, this request is marked not cacheable; onRequestFinished
				// writes its own cache copy of the banner.
				urlRequest.cacheable = false;
				urlRequest.execute();
			} catch (Exception e1) {
				Logger.getLogger(WallBannerTask.class.getName()).log(
						Level.SEVERE, null, e1);
			}
		} catch (Exception e) {
			Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE,
					null, e);
		}
		return null;
	}

	@Override
	public final void setStatus(int requestMode) {
		this.requestMode = requestMode;
	}

	@Override
	protected final void onPostExecute(final Object result) {

		// Only HTTP failures recorded by onRequestFinished set error. onRequestFailed forwards
		// transport failures without setting it, so those produce no toast.
		if (error != null) {
			if (error.message != null) {
				if (!error.message.contains("No peer certificate")) {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
				}

			}
		}
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest aRequest) {
		if (delegate != null) {
			delegate.onRequestFailed(error, aRequest);
		}

		this.errorReporter.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest aRequest) {
		IResponse requestResponse = aRequest.getResponse();

		JSONObject json = (JSONObject) requestResponse.getBody();
		if (json != null) {
			if (requestResponse.getStatusCode() == 200
					|| requestResponse.getStatusCode() == 201) {
				banner = new Subject(json);

				// For example, publicSubjectId 42 and title News give the path cacheDirectory +
				// /.group/.42/.wallbanner and the name wallbanner_News.
				TibbrUtils.cacheResponse(
						json,
						AppConstants.cacheDirectory + "/.group/."
								+ banner.publicSubjectId + "/." + "wallbanner",
						"wallbanner" + "_" + banner.title);
				// Runs after banner is set and cached, so the delegate sees the parsed banner.
				delegate.onRequestFinished(aRequest);
			} else {
				String errorMessage = null;
				try {
					if (!json.isNull("error")) {
						errorMessage = json.getString("error");
						if (delegate != null) {
							delegate.onRequestFailed(aRequest, aRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					} else if (!json.isNull("errors")) {
						errorMessage = json.getJSONObject("errors").getString(
								"error");
						if (delegate != null) {
							delegate.onRequestFailed(aRequest, aRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				// Any code other than 200 or 201 that has a body is stored in error with its
				// message, possibly null, for onPostExecute.
				StatusInfo status = new StatusInfo();
				status.statusCode = requestResponse.getStatusCode();
				status.message = errorMessage;
				error = status;
			}
		}
	}
}

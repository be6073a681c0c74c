package com.tibco.tibbr.android.request;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject2;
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
 * Request model that loads a subject.
 */
public class SubjectRequestModel extends
		AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	/** The progress. */
	private int progress;

	/** The context. */
	private Context context;

	public Subject2 subject;

	/** The result. */
	private StatusInfo result = null;

	/** The url. */
	private String url = null;

	/** Request Delegate. */
	public IRequestDelegate delegate;

	final SubjectRequestModel self;

	/** The body. */
	private String body = null;
	
	public boolean useCache;
	
	private TibbrUtils errorReporter;

	/**
	 * Instantiates a new subject request model.
	 * 
	 * @param context The application context.
	 * @param delegate The delegate.
	 */
	public SubjectRequestModel(Context context, IRequestDelegate delegate) {
		this.context = context;
		this.self = this;
		this.delegate = delegate;
		errorReporter = new TibbrUtils(this.context);
	}

	/**
	 * Run an asynchronous http request.
	 * 
	 * @param Objects
	 *            the objects
	 */
	@Override
	protected final Object doInBackground(Object... Objects) {
		try {
			result = null;
			// Objects must hold the url, then the body string.
			this.url = (String) Objects[0];
			this.body = (String) Objects[1];
			ResponseParser parser = new ResponseParser();
			UrlRequest request = new UrlRequest(this.url, this,this.context);
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}
			try {

				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.resultText = this.body;
				request.response = parser;
				request.cacheable = false;
				request.execute();
			} catch (Exception e) {
				Logger.getLogger(SubjectRequestModel.class.getName()).log(
						Level.SEVERE, null, e);
			}
		} catch (Exception e) {
			Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE,
					null, e);
		}
		return null;
	}

	/**
	 * Sets the request code.
	 * 
	 * @param requestCode
	 *            the new request code
	 */
	@Override
	public final void setStatus(int requestCode) {
		progress = requestCode;
	}

	/**
	 * Called when UI logic is to be executed this method can perform
	 * operations like notifying the user based on the result.
	 * 
	 * @param Object
	 *            the result
	 */
	@Override
	protected final void onPostExecute(Object Object) {
		// Any non-null message is toasted unless it contains "No peer certificate".
		if (result != null) {
			if (result.message != null) {
				if (!result.message.contains("No peer certificate")) {
					Toast.makeText(this.context, result.message,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Called when the request fails.
	 * 
	 * @param error
	 *            The error.
	 * @param urlRequest
	 *            The UrlRequest
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest urlRequest) {
		// A status code of -1 marks a transport failure. The delegate comes from the constructor,
		// and error must be an Exception for the cast.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		result = status;
		if (error != null) {
			delegate.onRequestFailed(error, urlRequest);
		}
		errorReporter.sendDebugReport(error.toString());
	}

	/**
	 * Called when the request completes.
	 * 
	 * @param urlRequest
	 *            The UrlRequest
	 */
	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		IResponse response = urlRequest.getResponse();
		String errorMessage = null;
		JSONObject responseObject = (JSONObject) response.getBody();
		// Null content records nothing, so result stays as doInBackground left it, null.
		if (responseObject != null) {
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				try {
					if (!responseObject.isNull("error")) {
						errorMessage = responseObject.getString("error");
						if (this.delegate != null) {
							// The delegate receives the result field, not the message string. The
							// new status for this response is assigned only after this block.
							this.delegate.onRequestFailed(result, urlRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					}

					else if (!responseObject.isNull("errors")) {
						errorMessage = responseObject.getJSONObject("errors")
								.getString("error");
						if (this.delegate != null) {
							this.delegate.onRequestFailed(result, urlRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorMessage;
				result = status;
			} else {
				// The raw JSON is cached under a directory keyed by the subject id and a file name
				// keyed by its name. Example: id 42, name "news" gives cacheDirectory +
				// "/.subject/.42/.wallbanner" and "wallbanner_news".
				this.subject = new Subject2(responseObject);
				TibbrUtils
						.cacheResponse(
								responseObject,
								AppConstants.cacheDirectory + "/.subject/."
										+ this.subject.id + "/.wallbanner",
								"wallbanner" + "_" + this.subject.name);
				this.delegate.onRequestFinished(urlRequest);
			}

		}
	}
}

package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletScreenSingleReply;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageDetailLoadTask loads a single message detail. Once the task is complete, it opens the message
 * in UIMessageDetailScreen or UITabletScreenSingleReply. Various parameters for this are also set through the class fields.
 */
public class MessageDetailLoadTask extends AsyncTaskBase implements IRequestModel {

	public IRequestDelegate delegate;
	public Message2 message;
	private Context context;
	private int requestLimit;
	private StatusInfo error = null;
	private String url = null;
	private TibbrUtils errorLogger;
	public boolean cacheEnabled;
	/**
	 * Selects the screen to open on success: the single-reply tablet screen when true, the message
	 * detail screen otherwise.
	 */
	public boolean isReplyScreen = false;
	/** This is MessageDetailLoadTask constructor */
	public MessageDetailLoadTask(final Context context) {
		this.context = context;
		errorLogger = new TibbrUtils(context);

	}

	/**
	 * Builds and executes the GET request for the message URL given as the first argument, handling all exceptions here.
	 */

	private Void loadMessage(Object... objects) {
		try {
			error = null;

			// Only objects[0], the message URL, is used. Failures are only logged, and no request
			// is sent.
			url = (String) objects[0];
			ResponseParser responseParser = new ResponseParser();
			UrlRequest req = new UrlRequest(url, this, context);
			// keepAlive follows cacheEnabled only when SSL certificate validation is on. Otherwise
			// it is always true.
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
				req.response = responseParser;
				req.cacheable = false;
				req.execute();

			} catch (Exception e) {
				Logger.getLogger(MessageDetailLoadTask.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(MessageDetailLoadTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Default method for running inside background thread. A single call to the method {@link #loadMessage(Object...)} is used.
	 * 
	 * @param objects
	 *            Objects.
	 * @return Void A void value.
	 */

	@Override
	protected final Object doInBackground(Object[] objects) {
		return loadMessage(objects);
	}

	/**
	 * Method for request limit by passing an integer value.
	 * 
	 * @param requestLimit
	 *            Integer value for request limit.
	 */
	@Override
	public final void setStatus(int requestLimit) {
		this.requestLimit = requestLimit;
	}

	/**
	 * Method to execute after request has been completed. Shows the error message if the request failed, otherwise marks the
	 * loaded message as read and opens its screen.
	 * 
	 * @param resultText
	 *            The background result.
	 * @return void A void value.
	 */
	@Override
	protected final void onPostExecute(final Object resultText) {
		// loadMessage always returns null, so the cast to Void always holds.
		super.onPostExecute((Void) resultText);
		if (error != null) {

			if (error.message != null) {
				if (!error.message.contains("No peer certificate"))
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isReplyScreen) {
				// If parsing failed or left message null, no screen opens and no toast appears.
				if (message != null) {
					message.readState = "read";
					message.flags = 0;
					// After this step the shared cache holds only the opened message, keyed by its
					// id.
					cache.clear();
					cache.put(message.id, message);

					Intent intent = new Intent(context, UITabletScreenSingleReply.class);
					Bundle bundle = new Bundle();
					bundle.putInt("messageId", message.id);
					// Only the reply screen also receives the parent message id.
					bundle.putInt("parentId", message.parentId);
					bundle.putString("screen", "UINotificationScreen");
					intent.putExtras(bundle);
					context.startActivity(intent);
					if (delegate != null) {
						// The delegate is told of success with a null request.
						delegate.onRequestFinished(null);
					}
				}
			} else {

				if (message != null) {
					message.readState = "read";
					message.flags = 0;
					cache.clear();
					cache.put(message.id, message);

					Intent intent = new Intent(context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("messageId", message.id);
					bundle.putString("screen", "UINotificationScreen");
					intent.putExtras(bundle);
					context.startActivity(intent);
					if (delegate != null) {
						delegate.onRequestFinished(null);
					}
				}
			}
		}
	}

	/**
	 * Method to execute if request has failed. We take the failure exception from the callback, and set the failure message into
	 * responseStatus.message. After setting it into the error object we call delegate.onRequestFailed(), then pass the failure
	 * to the error logger.
	 * 
	 * @param failure
	 *            failure/Exception from request.
	 * @param request
	 * @return void A void value.
	 */
	@Override
	public void onRequestFailed(Object failure, IURLRequest request) {
		if (failure != null) {
			Exception e = (Exception) failure;
			// Certificate failures keep their own text, which onPostExecute then does not show.
			// Every other failure, including a null one, gets the deleted-message alert text.
			if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				StatusInfo responseStatus = new StatusInfo();
				responseStatus.statusCode = -1;
				responseStatus.message = e.getMessage();
				error = responseStatus;
			} else {
				StatusInfo responseStatus = new StatusInfo();
				responseStatus.statusCode = -1;
				responseStatus.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
				error = responseStatus;
			}
		} else {
			StatusInfo responseStatus = new StatusInfo();
			responseStatus.statusCode = -1;
			responseStatus.message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
			error = responseStatus;
		}
		if (this.delegate != null) {
			this.delegate.onRequestFailed(failure, request);
		}

		if (failure != null) {
			errorLogger.sendDebugReport(failure.toString());
		}

	}

	/**
	 * Method for getting the result of request and storing it in the Message2 model. We take the result JSONObject, and
	 * handle all exceptions here. On an error response the error message is stored and delegate.onRequestFailed() is called.
	 * 
	 * @param request
	 *            Request object from callback.
	 * @return void A void value.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse httpResponse = request.getResponse();
		JSONObject result = (JSONObject) httpResponse.getBody();
		if (result == null) {
			return;
		}
		if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 201) {
			try {
				// Parse errors are caught and printed, leaving this.message unchanged.
				Message2 message = new Message2(result, context);
				this.message = message;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String message = null;
			try {
				// A 404 with an "error" field shows the no-message-found text and is not sent as a
				// debug report. A blank or missing "error" falls back to the deleted-message alert
				// text.
				if (!result.isNull("error") && httpResponse.getStatusCode() == 404) {
					message = context.getResources().getString(R.string.no_message_found_text);
				} else if (!result.isNull("error")) {
					if (result.getString("error").toString().trim().length() > 0)
						message = result.getString("error");
					else {
						message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
					}
					errorLogger.sendDebugReport(message);
				} else {
					message = context.getResources().getString(R.string.alert_tib_deleted_error_text);
					errorLogger.sendDebugReport(message);
				}

				// The delegate receives the resolved text as a String. A JSONException thrown
				// above skips this call, but error is still set below.
				if (this.delegate != null) {
					this.delegate.onRequestFailed(message, request);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StatusInfo responseStatus = new StatusInfo();
			responseStatus.statusCode = httpResponse.getStatusCode();
			responseStatus.message = message;
			error = responseStatus;
		}
	}

	/**
	 * Hash map used for caching.
	 */
	public static HashMap cache = new HashMap();
}

package com.tibco.tibbr.android.controllers.helpers;

import android.os.Handler;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * This class is used to handle the Responses of the different server calls of
 * the Application and perform the required UI changes.
 * 
 */
public final class RequestResultHandler implements IRequestDelegate {
	/**
	 * This variable holds the data store.
	 */
	public Subject2 dataStore = null;

	/**
	 * This variable represents the message code action for messaging headers.
	 */
	private int headersMessageCode;

	/**
	 * This variable represents the message code action for location updates.
	 */
	private int geocodeMessageCode;

	/**
	 * This variable represents the message code action for messaging assets.
	 */
	private int assetsMessageCode;

	/**
	 * This variable represents the message code action for messaging links.
	 */
	private int linksMessageCode;

	/**
	 * This variable represents the message code action for messaging followers.
	 */
	private int followersMessageCode;

	public RequestResultHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object,
	 *      com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFailed(final Object error,
			final IURLRequest request) {

		// A null error, request or request name means the failure is ignored. A non-Exception
		// error throws on the cast below.
		if (error != null && request != null && request.getRequestTag() != null) {

			Exception exception = (Exception) error;

			// A message containing "No peer certificate" sends the request's code alone; any other
			// failure sends the same code with the error attached. The request name must match
			// exactly. Unmatched names send nothing.
			if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("headers")) {
				handler.sendEmptyMessage(headersMessageCode);
			} else if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("googlereversegeocoder")) {
				// This match is exact and case-sensitive, while the success path below compares
				// this name ignoring case.
				handler.sendEmptyMessage(geocodeMessageCode);
			} else if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("assets")) {
				handler.sendEmptyMessage(assetsMessageCode);
			} else if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("links")) {
				handler.sendEmptyMessage(linksMessageCode);
			} else if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("followers")) {
				handler.sendEmptyMessage(followersMessageCode);
			} else {
				String name = request.getRequestTag();
				int code = name.equals("headers") ? headersMessageCode
						: name.equals("googlereversegeocoder") ? geocodeMessageCode
						: name.equals("assets") ? assetsMessageCode
						: name.equals("links") ? linksMessageCode
						: name.equals("followers") ? followersMessageCode : -1;
				if (code != -1) {
					handler.obtainMessage(code, error).sendToTarget();
				}
			}

		}

	}

	/**
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFinished(final IURLRequest request) {

		/**
		 * Handling HTTP respose code and response.
		 */

		IResponse response = request.getResponse();

		// The request, its response and its name must all be non-null, and none of them is checked
		// here.
		String requestName = request.getRequestTag();

		AppSettings.getInstance();
		java.util.HashMap<String, Object> resultMap = new java.util.HashMap<String, Object>();

		// Only 200 and 201 count as success. Every other status, including other 2xx codes, sends
		// nothing.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
			// handle the async tasks here.

			// ON HEADERS
			if (requestName.equals("headers")) {
				// Success codes 1 to 5 stand for headers, followers, links, assets and reverse
				// geocoder, in that order.
				handler.sendEmptyMessage(1);
			} else if (requestName.equals("followers")) {
				handler.sendEmptyMessage(2);
				/**
				 * Handle LINKS * .
				 */
			} else if (requestName.equals("links")) {
				handler.sendEmptyMessage(3);

				/**
				 * Handle ASSETS *.
				 */

			} else if (requestName.equals("assets")) {
				handler.sendEmptyMessage(4);
			} else if (requestName.equalsIgnoreCase("googlereversegeocoder")) {
				handler.sendEmptyMessage(5);
			}

		}

	}

	/**
	 * This variable holds the handler that receives the result messages.
	 */
	private Handler handler;

}

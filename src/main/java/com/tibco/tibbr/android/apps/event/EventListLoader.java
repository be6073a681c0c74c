/*
 * Runs one GET request on a background task and turns its JSON reply into Message2 items or an
 * error status. doInBackground reads the server URL, request path and request type from its
 * parameters, then configures and executes a UrlRequest with this object as its callback. The
 * request reports back through onRequestFinished or onRequestFailed. Those methods parse the body
 * with parseResponse or record a StatusInfo, and forward the outcome to the delegate.
 * onPostExecute then shows a toast for a recorded error message, unless the message is null or
 * mentions a missing peer certificate.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.widget.Toast;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListLoader extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel{

	/**
	 * Copied into the request's keepAlive flag when AppSettings asks for SSL certificate
	 * validation; otherwise keepAlive is forced to true.
	 */
	public boolean allowUntrustedCerts;
	private String url;
	private String serverUrl = null;
	ArrayList<Message2> items = new ArrayList<Message2>();
	private Context context;
	private String requestType = null;
	private UrlRequest request;
	final EventListLoader self;
	IRequestDelegate delegate;
	private StatusInfo errorInfo = null;
	private int pageNumber;
	/**
	 * Stays -1 until a reply carries a non-null total_pages.
	 */
	private int totalPages = -1;

	private TibbrUtils errorLogger;
	public int totalEntries;

	public EventListLoader(Context appContext, IRequestDelegate requestDelegate){

		this.context = appContext;
		self = this;
		this.delegate = requestDelegate;
		errorLogger = new TibbrUtils(context);

	}

	@Override
	protected final Object doInBackground(Object... params) {

		try {

			// Cleared first so onPostExecute only reports an error recorded while handling this
			// request.
			errorInfo = null;

			// Expects three String parameters: server URL, request path, request type. Fewer or
			// non-String values throw here, are only logged, and the task returns null without
			// sending anything.
			serverUrl = (String) params[0];
			url = (String) params[1]; 
			requestType = (String) params[2];
			final ResponseParser parser = new ResponseParser();

			this.request = new UrlRequest(serverUrl, this, context);

			if(AppSettings.isValidateSslCert()){
				
				this.request.keepAlive = allowUntrustedCerts;
				
			}else{
				
				this.request.keepAlive = true;
				
			}

			try {

				this.request.resultText = url;
				this.request.headers = TibbrUtils.getDefaultHeaders();
				this.request.method = "GET";				
				this.request.response = parser;

				// Only the details request type bypasses the cache; every other type may be
				// answered from cache.
				if(requestType.equals("TIBBR_MESSAGE_DETAILS")){

					request.cacheable = false;

				}else{

					request.cacheable = true;

				}
				this.request.execute();

			} catch (Exception ex) {

				Logger.getLogger(MessageListLoader.class.getName()).log(Level.SEVERE, null, ex);

			}
		}catch(Exception ex){

			Logger.getLogger(EventListLoader.class.getName()).log(Level.SEVERE, null, ex);
		}

		// The result is always null; outcomes reach callers only through the delegate callbacks
		// and errorInfo.
		return null;

	}

	@Override
	public final void setStatus(int pageNumber) {

		this.pageNumber = pageNumber;

	}

	@Override
	protected final void onPostExecute(Object result) {

		if(errorInfo != null){

			// A null message or a peer certificate failure produces no toast.
			if (errorInfo.message == null ||errorInfo.message.contains("No peer certificate")) {

				return;

			}

			Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();

		}

	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {

		final IResponse response = request.getResponse();

		// A reply with a null body gives no delegate callback and stores no error status.
		final JSONObject result = (JSONObject) response.getBody();

		if(result != null){

			// Only 200 and 201 count as success; any other status is handled as an error reply.
			if(response.getStatusCode() != 200 && response.getStatusCode() != 201){

				String message = null;

				try {

					// The message comes from a top-level "error" string, else from the "error"
					// field inside an "errors" object. When neither exists, the delegate is not
					// told, but a StatusInfo with a null message is still stored.
					if (result.isNull("error") == false) {

						message = result.getString("error");

						if (this.delegate != null) {

							this.delegate.onRequestFailed(message, request);

						}

						errorLogger.sendDebugReport(message);

					}else if (result.isNull("errors") == false) {

						message = result.getJSONObject("errors").getString("error");

						if (this.delegate != null) {

							this.delegate.onRequestFailed(message, request);

						}

						errorLogger.sendDebugReport(message);

					}

				} catch (Exception ex) {

					errorLogger.sendDebugReport(ex.toString());
					ex.printStackTrace();

				}

				StatusInfo si = new StatusInfo();
				si.statusCode = response.getStatusCode();
				si.message = message;
				errorInfo = si;

			}else{

				try {

					items = this.parseResponse(result);

				} catch (Exception ex) {

					ex.printStackTrace();
				}

				if (this.delegate != null) {

					this.delegate.onRequestFinished(request);

				}
			}
		}
	}

	@Override
	public void onRequestFailed(Object sender, IURLRequest urlRequest) {

		if (this.delegate != null) {

			this.delegate.onRequestFailed(sender, urlRequest);

		}

	}

	/**
	 * Reads the paging totals, then builds one Message2 per element of "items". A missing
	 * total_entries throws inside the inner try, is logged, and leaves totalEntries unchanged.
	 * Because elements are read only when totalEntries is above zero, a reply with total_entries 0
	 * yields an empty list even if "items" has elements.
	 */
	private ArrayList<Message2> parseResponse(JSONObject data) {

		final ArrayList<Message2> items = new ArrayList<Message2>();

		try {

			try{

				if(data.getInt("total_entries")!= -1){

					totalEntries	= data.getInt("total_entries");
				}

				if(data.isNull("total_pages") == false){

					totalPages	= data.getInt("total_pages");

				}

			}catch (Exception e) {

				e.printStackTrace();
			}

			if(totalEntries > 0){

				final JSONArray itemsData = data.getJSONArray("items");

				// If any element fails to parse, the loop stops and the elements already added are
				// returned.
				for (int i = 0; i < itemsData.length(); i++) {

					final Message2 item = new Message2(itemsData.getJSONObject(i),context);

					items.add(item);

				}

			}

		} catch (JSONException ex) {

			ex.printStackTrace();

		}

		return items;

	}

}

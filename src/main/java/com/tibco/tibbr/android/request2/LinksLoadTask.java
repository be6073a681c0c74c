package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters2.SubjectAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a page of links and tracks the total entry count. UrlRequest reports back through
 * onRequestFinished or onRequestFailed, which store items or error, and onPostExecute then acts on
 * them.
 */
public final class LinksLoadTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	public boolean cacheEnabled;
	public ArrayList<Link> items;
	private Context context;
	private int requestLimit;
	private StatusInfo error = null;
	private String url = null;
	public int totalEntries;
	public IRequestDelegate delegate;
	String tag;
	SubjectAdapter resultHandler;
	LayoutHolder listener;
	private TibbrUtils errorLogger;
	final LinksLoadTask self;

	public LinksLoadTask(final Context context, final IRequestDelegate delegate, LayoutHolder listener, SubjectAdapter resultHandler) {
		this.context = context;
		self = this;
		this.delegate = delegate;
		errorLogger = new TibbrUtils(this.context);
		this.listener = listener;
		this.resultHandler = resultHandler;
	}

	/**
	 * Parse the response for the links and create Link models, storing the total entry count
	 * 
	 * @param jobject
	 *            Response params
	 * @return return list of found links.
	 */
	private ArrayList<Link> parseItems(JSONObject jobject) {
		ArrayList<Link> links = new ArrayList<Link>();
		try {

			// total_entries is read before items. If it is missing, the JSONException is printed,
			// an empty list is returned and totalEntries keeps its earlier value. A bad entry
			// later on gives a partial list.
			totalEntries = jobject.getInt("total_entries");
			if (resultHandler != null) {
				// The adapter gets the total entry count through its requestType field, before any
				// item is parsed.
				resultHandler.requestType = totalEntries;
			}
			JSONArray jsonArray = jobject.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); ++i) {
				Link messgeItem = new Link(jsonArray.getJSONObject(i));
				links.add(messgeItem);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return links;
	}

	/**
	 * Method for calling request
	 * 
	 * @param params
	 *            the request URL and the tag
	 * @return always null
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		try {

			error = null;
			// params must hold the URL and then the tag, both as Strings. A shorter array or
			// another type lands in the outer catch and no request is sent.
			url = (String) params[0];
			tag = (String) params[1];
			ResponseParser responseParser = new ResponseParser();
			UrlRequest req = new UrlRequest(url, self, context);
			// keepAlive follows cacheEnabled only when SSL certificate validation is on. With
			// validation off, keepAlive is always true.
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
				req.resultText = "links";
				req.response = responseParser;
				req.cacheable = false;
				req.execute();
			} catch (Exception e) {
				Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Method for setting request limit
	 * 
	 * @param requestLimit
	 *            request limit as integer value
	 */
	@Override
	public final void setStatus(int requestLimit) {
		this.requestLimit = requestLimit;
	}

	/**
	 * Method for setting result after receiving it
	 * 
	 * @param result
	 *            response object
	 * @return void
	 */
	@Override
	protected final void onPostExecute(final Object result) {
		if (error != null) {

			if (error.message != null) {
				// Failures whose text contains "No peer certificate" are kept in error but never
				// shown as a toast.
				if (!error.message.contains("No peer certificate"))
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			}

		}
		// setBusy(false) runs whenever a result handler is set. Links are added
		// only when at least one link was parsed, so an empty page keeps the old
		// contents.
		if (resultHandler != null) {
			if (items != null && items.size() > 0)
				resultHandler.addItems(items);

			listener.setBusy(false);
		}

	}

	/**
	 * Method for information message after request failed
	 * 
	 * @param failure
	 *            failure for information message
	 * @param request
	 *            the failed request
	 * @return void
	 */
	@Override
	public final void onRequestFailed(Object failure, IURLRequest request) {
		StatusInfo responseStatus = new StatusInfo();
		responseStatus.statusCode = -1;
		// failure is cast to Exception, so a non-Exception failure throws a ClassCastException
		// here.
		responseStatus.message = ((Exception) failure).getLocalizedMessage();
		error = responseStatus;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(failure, request);
		}
		errorLogger.sendDebugReport(failure.toString());

	}

	/**
	 * Method for parsing the result after request finished
	 * 
	 * @param iURLRequest
	 * @return void
	 */
	@Override
	public final void onRequestFinished(IURLRequest iURLRequest) {
		IResponse httpResponse = iURLRequest.getResponse();
		JSONObject result = (JSONObject) httpResponse.getBody();
		// A response without a JSON body sets neither items nor error, so onPostExecute shows
		// nothing.
		if (result == null) {
			return;
		}
		// Only 200 and 201 count as success. Every other status goes through the error branch
		// below.
		if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 201) {
			ArrayList<Link> feeds = new ArrayList<Link>();
			feeds = parseItems(result);
			items = feeds;
			if (this.delegate != null) {
				this.delegate.onRequestFinished(iURLRequest);
			}
		} else {
			// The text comes from "error", or else from "errors.error". If neither is present,
			// message stays null: error is still set with the status code, but no toast appears.
			String message = null;
			try {
				if (!result.isNull("error")) {
					message = result.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(new Exception(message), iURLRequest);
					}
					errorLogger.sendDebugReport(message);
				} else if (!result.isNull("errors")) {

					JSONObject errors = result.getJSONObject("errors");
					message = errors.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(new Exception(message), iURLRequest);
					}
					errorLogger.sendDebugReport(message);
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
}

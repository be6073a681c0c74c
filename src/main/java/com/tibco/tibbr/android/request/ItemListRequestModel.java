/*
 * Fetches one page of attachments with a GET request and adds them to a list screen. paged is
 * fixed at construction from whether the list is refreshing. onPreExecute cancels the task without
 * a network, or locks the see-more button and prepares the list or footer. doInBackground hands a
 * UrlRequest this object as its listener, and the two request callbacks store items, totalEntries,
 * statusInfo and lastError. onPostExecute reads those fields to show an error state, or to add the
 * items and set the see-more button's text, colour and clickability.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Attachment;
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
 * Performs GET requests and fetches the data accordingly. Also entertains the
 * parsing of fetched data.
 * 
 * 
 */
public class ItemListRequestModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private Context context;

	/**
	 * Null means success. A callback sets it on failure, and doInBackground clears it before each
	 * request.
	 */
	private StatusInfo statusInfo = null;

	/** The error. */
	Object lastError = null;

	/** The parent. */
	private IListDelegate listDelegate;

	/** The URL. */
	private String url = null;

	/** The total entries. */
	private int totalEntries = -1;

	/** The button text. */
	private String buttonText = "";

	/** The button enabled. */
	private boolean buttonEnabled = false;

	/** The button color. */
	private String buttonColor = "#313131";

	private IDataSource dataSource;

	/**
	 * Attachments from the last successful parse. It stays null if no 200 or 201 JSON body
	 * arrived.
	 */
	private ArrayList<Attachment> items;

	/**
	 * Its onRetry is called at the end of each run that has no failure status.
	 */
	private Retryable progressListener;

	/**
	 * Initializes a new instance of the ItemListRequestModel class
	 * 
	 * @param context
	 *            the current Activity context
	 */
	public ItemListRequestModel(final Context context, final IDataSource dataSource, IListDelegate listDelegate, IRequestDelegate requestDelegate, Retryable progressListener) {
		this.context = context;
		this.dataSource = dataSource;
		self = this;
		this.listDelegate = listDelegate;
		this.requestDelegate = requestDelegate;
		this.progressListener = progressListener;
		errorLogger = new TibbrUtils(this.context);
		
		// Refreshing mode is read once here. It decides whether the footer switcher is used in
		// onPreExecute and onPostExecute.
		if (this.listDelegate != null) {
			paged = listDelegate.isRefreshing();
		}
	}

	private ArrayList<?> parseItems(JSONObject result) {
		ArrayList<Attachment> items = new ArrayList<Attachment>();
		try {

			// The total is stored before the array is read, so a body with total_entries but no
			// items still sets the total. The caught JSONException then yields an empty list.
			this.totalEntries = result.getInt("total_entries");
			JSONArray records = result.getJSONArray("items");

			for (int i = 0; i < records.length(); i++) {
				items.add(new Attachment(records.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/** The paged. */
	private boolean paged = false;

	/**
	 * Perform in background.
	 * 
	 * @param params
	 *            the params
	 * @return the object
	 */
	@Override
	protected final Object doInBackground(final Object... params) {
		try {
			statusInfo = null;

			// params[0] is the URL and params[1] the resultText. A bad or missing entry is logged
			// by the outer catch, and no request is sent.
			url = (String) params[0];
			itemUrl = (String) params[1];

			ResponseParser response = new ResponseParser();

			UrlRequest request = new UrlRequest(url, this, context);

			// keepAlive tracks secure only while certificate validation is enabled; otherwise it
			// is forced to true.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.secure;
			} else {
				request.keepAlive = true;
			}

			try {

				request.headers = TibbrUtils.getDefaultHeaders();
				
				request.method = "GET";
				request.response = response;
				request.resultText = itemUrl;
				request.cacheable = true;

				// Exceptions from the request are logged here without calling onRequestFailed, so
				// statusInfo stays null.
				request.execute();

			} catch (Exception ex) {
				Logger.getLogger(ItemListRequestModel.class.getName()).log(Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(ItemListRequestModel.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}

	String itemUrl = null;

	/**
	 * On pre execute.
	 */
	@Override
	protected final void onPreExecute() {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Without an active network the task is cancelled and nothing else is prepared.
		if (netInfo == null)
			cancel(true);
		else {
			if (listDelegate != null) {
				if (listDelegate.getSeeMoreButton() != null) {
					listDelegate.getSeeMoreButton().setClickable(false);
				}

				if (paged) {
					// A refresh that starts with no items hides both the list and the message
					// container until the response is handled.
					if (dataSource.getItemCount() == 0) {
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					}
				} else {
					// Paired with showPrevious in both branches of onPostExecute when not paged.
					if (listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showNext();
					}
				}
			}
		}
	}

	/** The page index. */
	private int pageIndex;

	/**
	 * Sets the priority.
	 * 
	 * @param priority
	 *            the new priority
	 */
	@Override
	public final void setStatus(final int priority) {
		this.pageIndex = priority;
	}

	/**
	 * On post execute.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	protected final void onPostExecute(final Object result) {

		// In paged mode the data source is notified before the outcome is examined.
		if (paged && dataSource != null)
			dataSource.notifyDataSetChanged();

		// A non-null statusInfo means failure. A null message, from a non-2xx body without error
		// keys, skips only the toast.
		if (statusInfo != null) {
			// A null message skips only the toast, and certificate messages are never toasted.
			if (statusInfo.message != null && !statusInfo.message.contains("No peer certificate")) {
				Toast.makeText(context, statusInfo.message, Toast.LENGTH_SHORT).show();
			}

				// Hides the empty view only for connection-type failures recorded by
				// onRequestFailed, matched on the text of lastError.
				if (listDelegate != null && listDelegate.getListView().getEmptyView() != null && lastError != null
						&& (lastError.toString().contains("Connection timed out") || lastError.toString().contains("Network unreachable")
								|| lastError.toString().contains("The operation timed out") || lastError.toString().contains("UnknownHostException"))) {
					listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
				}

				if (listDelegate != null) {
					// Unlike the asset model, this branch hides the list and shows the message
					// container for every failure, certificate ones included.
					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);

					if (!paged && listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showPrevious();
					}

					if (listDelegate.getSeeMoreButton() != null) {
						listDelegate.getSeeMoreButton().setClickable(true);
					}
				}
		} else {

			// Nothing is added for a null or empty list, but the total below is still applied.
			if (items != null && items.size() > 0) {
				if (dataSource != null) {
					dataSource.addItems(items);
				}
			}

			if (dataSource != null) {
				// Passes -1 when no page was parsed.
				dataSource.setTotalCount(totalEntries);

				// For example, with a total of 8: 3 loaded items leave the button enabled and
				// blue; 8 of 8 shows the no-more text and disables it; a total or item count of 0
				// disables it and hides the empty view.
				if (totalEntries == 0 || dataSource.getItemCount() == 0) {
					buttonText = context.getString(R.string.no_asset_button);

					if (listDelegate != null && listDelegate.getListView().getEmptyView() != null)
						listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
					buttonEnabled = false;
				} else {
					if (dataSource.getItemCount() == totalEntries) {
						buttonText = context.getString(R.string.no_more_asset_error_text);
						buttonEnabled = false;
					} else {
						buttonText = context.getString(R.string.no_asset_button);
						buttonEnabled = true;
						buttonColor = "#00568d";
					}
				}

			}

			if (progressListener != null) {
				// Called on the success path after the data source is updated.
				progressListener.onRetry();
			}

			// Unlike the asset model, the views are updated here even if the task was cancelled.
			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);

				if (!paged && listDelegate.getFooterSwitcher() != null) {
					listDelegate.getFooterSwitcher().showPrevious();
				}

				if (listDelegate.getSeeMoreButton() != null) {
					// The colour span runs from index 0 to the end of the button text.
					Spannable spannablecontent = new SpannableString(this.buttonText);
					spannablecontent.setSpan(new ForegroundColorSpan(Color.parseColor(this.buttonColor)), 0, this.buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					listDelegate.getSeeMoreButton().setText(spannablecontent);
					listDelegate.getSeeMoreButton().setClickable(buttonEnabled);
				}
			}
		}
	}

	/**
	 * Public listener told of results beside requestDelegate; only it hears about non-2xx
	 * responses.
	 */
	public IRequestDelegate callback;
	/**
	 * Read in doInBackground to choose keepAlive when SSL validation is on.
	 */
	public boolean secure;
	private IRequestDelegate requestDelegate;

	private TibbrUtils errorLogger;

	final ItemListRequestModel self;

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// error has to be an Exception, since its localized message becomes the status text. Both
		// listeners are told before the debug report is sent.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		this.lastError = error;
		statusInfo = status;
		if (callback != null) {
			callback.onRequestFailed(error, request);
		}
		if (requestDelegate != null) {
			requestDelegate.onRequestFailed(error, request);
		}
		errorLogger.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();

		// A null body leaves every field untouched, and onPostExecute then follows the success
		// path.
		JSONObject result = (JSONObject) response.getBody();
		if (result != null) {
			// A status other than 200 or 201 takes its message from "error" or from
			// "errors"."error". A body with neither key tells no listener and records the status
			// code with a null message.
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				String errorMsg = null;
				try {
					if (!result.isNull("error")) {
						errorMsg = result.getString("error");
						if (callback != null) {
							callback.onRequestFailed(errorMsg, request);
						}
						errorLogger.sendDebugReport(errorMsg);
					} else if (!result.isNull("errors")) {
						errorMsg = result.getJSONObject("errors").getString("error");
						if (callback != null) {
							callback.onRequestFailed(errorMsg, request);
						}
						errorLogger.sendDebugReport(errorMsg);
					}
				} catch (Exception e) {
					errorLogger.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorMsg;
				statusInfo = status;
			} else {
				// Safe to cast because parseItems only builds Attachment lists.
				items = (ArrayList<Attachment>) parseItems(result);
				if (callback != null) {
					callback.onRequestFinished(request);
				}
			}
		}
	}

}

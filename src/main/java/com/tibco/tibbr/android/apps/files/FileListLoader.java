/*
 * Loads one page of files from a URL on a background task and shows the result in a list.
 * onPreExecute cancels when no network is active and otherwise puts the list in a loading state.
 * doInBackground sends a GET request whose callbacks, onRequestFinished and onRequestFailed, store
 * either parsed files or a StatusInfo error in fields. onPostExecute then reads those fields: it
 * adds items, sets the total and the see-more label, or shows an error. A 401 in either callback
 * is routed through a Handler that logs the user out.
 */
package com.tibco.tibbr.android.apps.files;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FileListLoader provides listener for request
 * fetched in {@link FileListAdapter} class. <br>
 * In {@link FileListLoader} class you can check every successful/unsuccessful
 * request and keep track detail for every request
 * 
 * 
 */
public class FileListLoader extends AsyncTaskBase implements IRequestModel{

	private IDataSource dataSource;

	private ArrayList<FileResource> files;

	private IURLRequest request;
	/**
	 * Non-null only after a failure; onPostExecute chooses its branch on this field.
	 */
	private StatusInfo error = null;
	private String requestUrl = null;
	/**
	 * The raw failure object; the error branch of onPostExecute updates the list views only when
	 * it is set.
	 */
	Object lastFailure = null;

	public IRequestDelegate requestDelegate;
	private TibbrUtils utilities;
	private IRequestDelegate failureDelegate;
	/**
	 * The server's total_entries; stays -1 until a response is parsed.
	 */
	private int totalEntries = -1;
	private String subtitleText = "";
	private String statusText = "";
	private boolean hasMorePages = false;
	/**
	 * Default dark gray for the status line; switched to blue only when more pages remain.
	 */
	private String statusColor = "#313131";
	String pendingMessage = null;
	private Context context;
	private IListDelegate listDelegate;
	/**
	 * Captured once at construction from listDelegate.isRefreshing(); a refreshing load hides the
	 * list instead of flipping the footer switcher.
	 */
	private boolean delegateFlag = false;

	private String errorText = null;
	/**
	 * Keep-alive value for the request when SSL certificate validation is
	 * enabled
	 */
	public boolean forceRefresh;

	/**
	 * Flag to check more page record for a request
	 */
	private boolean isLoadingMore = false;

	/**
	 * Callback invoked after a successful load
	 */
	private Retryable callback;

	public FileListLoader(Context context, FileListAdapter dataSource,
			IListDelegate listDelegate, IRequestDelegate failureDelegate,
			Retryable callback) {

		this.context = context;
		utilities = new TibbrUtils(context);
		this.dataSource = dataSource;
		this.listDelegate = listDelegate;
		this.callback = callback;
		this.failureDelegate = failureDelegate;

		if (this.listDelegate != null) {
			delegateFlag = listDelegate.isRefreshing();
		}
	}

	/**
	 * Parse file entries from response
	 * 
	 * @param responseJSON
	 */
	private ArrayList<FileResource> parseFiles(JSONObject responseJSON) {

		// Parsing stops at the first JSON error and returns whatever was added so far;
		// totalEntries is read before the items, so it can be set even when the items fail.
		ArrayList<FileResource> files = new ArrayList<FileResource>();

		try {
			totalEntries = responseJSON.getInt("total_entries");
			JSONArray fileIds = responseJSON.getJSONArray("items");

			for (int i = 0; i < fileIds.length(); i++) {
				FileResource file = new FileResource(fileIds.getJSONObject(i),
						context);
				files.add(file);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return files;
	}

	/**
	 * Build and execute the GET request for the file list
	 * 
	 * @param requestServers first element is the request URL
	 */
	private Void fetchFiles(Object... requestServers) {

		try {
			error = null;
			// Only the first parameter is used; it must be a String URL, or the cast throws and is
			// logged.
			requestUrl = (String) requestServers[0];

			ResponseParser parser = new ResponseParser();
			// Passing this as the model makes the request report back through onRequestFinished or
			// onRequestFailed, which fill the fields onPostExecute reads.
			UrlRequest request = new UrlRequest(requestUrl, this, context);

			/**
			 * Keep the connection alive when SSL certificate validation is off
			 */
			if (!AppSettings.isValidateSslCert()) {
				request.keepAlive = true;
			} else {
				request.keepAlive = forceRefresh;
			}
			try {
				request.resultText = requestParams;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.cacheable = false;
				request.execute();

			} catch (Exception e) {
				Logger.getLogger(FileListLoader.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(FileListLoader.class.getName()).log(Level.SEVERE,
					null, e);
		}

		return null;
	}

	/**
	 * Prepare the list views before loading; cancels when there is no network
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the task is cancelled before any request is made.
		if (cm.getActiveNetworkInfo() == null) {
			cancel(true);
			return;
		} else {
			if (listDelegate != null) {
				// The see-more button stays unclickable until onPostExecute enables it again.
				listDelegate.getSeeMoreButton().setClickable(false);
				// A refreshing load with an empty adapter hides the list and the message area;
				// otherwise the footer switcher moves to its next view, which onPostExecute undoes
				// with showPrevious.
				if (delegateFlag) {
					if (dataSource.getItemCount() == 0) {
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					}

				} else {
					if (dataSource.getItemCount() == 0) {
						listDelegate.getFooterSwitcher().setVisibility(
								View.GONE);
					}
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raweng.util.AsyncTaskBase#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// The request's outcome comes back through the callbacks and fields, not through this
		// return value.
		this.fetchFiles(params);
		return null;
	}

	@Override
	public void setStatus(int progress) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raweng.util.AsyncTaskBase#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		if (isLoadingMore) {
			dataSource.clearItems();
		}

		if (error != null) {
			if (error.message != null) {
				// Messages about a missing peer certificate get no toast and leave the list
				// visible; other errors replace the list with a generic error message.
				if (!error.message.contains("No peer certificate")) {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
				}
				// The list views are restored only when the raw failure was recorded, which each
				// callback does together with setting error.
				if (lastFailure != null) {

					if (lastFailure.toString().contains("Connection timed out")) {

					} else if (lastFailure.toString().contains(
							"Network unreachable")) {

					} else if (lastFailure.toString().contains(
							"The operation timed out")) {

					} else if (lastFailure.toString().contains("UnknownHostException")) {

					} else {

					}
					if (listDelegate != null) {
						if (!error.message.contains("No peer certificate")) {
							listDelegate.getListView().setVisibility(
									View.GONE);
							((TextView) listDelegate.getCustomMessageContainer().findViewById(
									R.id.customMessageTextView))
									.setText(context.getResources().getString(
											R.string.something_went_wrong_error_text));
							listDelegate.getCustomMessageContainer().setVisibility(
									View.VISIBLE);

						}
						if (!delegateFlag) {
							// Undoes the showNext from onPreExecute, returning the footer to its
							// earlier view.
							listDelegate.getFooterSwitcher().showPrevious();
						}
						listDelegate.getSeeMoreButton().setClickable(true);
					}
				}
			}
		} else {

			// An empty or missing page adds nothing but still updates the total and status below.
			if ((files != null) && (files.size() > 0)) {
				if (dataSource != null) {
					dataSource.addItems(files);
				}
			}

			if (request != null) {
				requestDelegate.onRequestFinished(request);
			}

			if (dataSource != null) {
				dataSource.setTotalCount(totalEntries);

				if (!isLoadingMore) {
					// Example: a total of 45 with 20 items loaded gives the see-more text in blue
					// and a clickable button; 45 of 45 gives the no-more text; a total of 0 or an
					// empty adapter gives the no-files text and hides the list's empty view.
					if (totalEntries == 0 || dataSource.getItemCount() == 0) {
						statusText = context.getString(R.string.no_files_text);
						if (listDelegate != null) {
							listDelegate.getListView().getEmptyView().setVisibility(
									View.GONE);
						}
						hasMorePages = false;
					} else if (dataSource.getItemCount() == totalEntries) {
						statusText = context.getString(R.string.no_more_files_text);
						hasMorePages = false;
					} else {
						statusText = context.getString(R.string.see_more_text);
						hasMorePages = true;
						statusColor = "#00568d";
					}

				}
			}

			if (callback != null) {
				// The caller's callback runs on each successful load, before the list views are
				// updated.
				callback.onRetry();
			}

			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);

				listDelegate.getListView().setVisibility(View.VISIBLE);

				if (dataSource != null && dataSource.getItemCount() > 0) {
					listDelegate.getFooterSwitcher().setVisibility(
							View.VISIBLE);
				}
				if (!delegateFlag) {
					listDelegate.getFooterSwitcher().showPrevious();
				}
				if (listDelegate.getSeeMoreButton() != null) {
					Button btn = listDelegate.getSeeMoreButton();
					// Only the status part is colored; the span covers characters 0 to
					// statusText.length(), leaving the newline and subtitle in the default color.
					String text = statusText + "\n" + subtitleText;

					String color = statusColor;

					Spannable spannable = new SpannableString(text);
					spannable
							.setSpan(new ForegroundColorSpan(Color
									.parseColor(color)), 0,
									statusText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					btn.setText(spannable);

					listDelegate.getSeeMoreButton().setVisibility(
							View.VISIBLE);
					listDelegate.getSeeMoreButton().bringToFront();
					// The button is clickable only when more pages remain, so tapping the no-more
					// or no-files label does nothing.
					listDelegate.getSeeMoreButton().setClickable(hasMorePages);
				}

			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IRequestModel#onRequestFailed(java.
	 * lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		try {

			StatusInfo status = new StatusInfo();
			// Failures are recorded with status code -1 and the exception's localized message; if
			// error is not an Exception, the cast throws, the exception is swallowed and none of
			// these fields change.
			status.statusCode = -1;
			status.message = ((Exception) error).getLocalizedMessage();
			this.error = status;
			lastFailure = error;
			errorText = this.error.message;
			utilities.sendDebugReport(error.toString());
		} catch (Exception e) {

		}

		if (this.failureDelegate != null) {
			// The failure delegate is told even when recording the failure above did not succeed.
			this.failureDelegate.onRequestFailed(error, request);
		}

		// A 401 response is posted to the handler, so the logout runs on the handler's thread
		// rather than in this callback.
		if (request.getResponse() != null && request.getResponse().getStatusCode() == 401) {
			unauthorizedHandler.sendEmptyMessage(HTTP_UNAUTHORIZED);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IRequestModel#onRequestFinished(com.
	 * com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		try {

			IResponse response = request.getResponse();

			// files is reset to an empty list first, so a response that is not 200 or 201 yields
			// no items.
			files = new ArrayList<FileResource>();

			// A body that is not a JSONObject makes the cast throw; the outer catch logs it and
			// error stays null, so onPostExecute treats the load as a success with no files.
			JSONObject jsonObject = (JSONObject) response.getBody();
			if (jsonObject != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK
						|| response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
					files = parseFiles(jsonObject);
				} else {
					try {
						// The message comes from error, or else from errors.error; with neither
						// key, errorText keeps its earlier value, which may be null, and a null
						// message makes onPostExecute skip all of its error handling.
						if (jsonObject != null && !jsonObject.isNull("error")) {
							errorText = jsonObject.getString("error");
							utilities.sendDebugReport(errorText);
						} else if (!jsonObject.isNull("errors")) {
							errorText = jsonObject.getJSONObject("errors")
									.getString("error");
							utilities.sendDebugReport(errorText);
						}

						StatusInfo status = new StatusInfo();
						status.statusCode = -1;
						status.message = errorText;
						error = status;
						lastFailure = status;
					} catch (Exception error) {
						utilities.sendDebugReport(error.toString());
					}
				}
			}

			if (request.getResponse() != null && request.getResponse().getStatusCode() == 401) {
				unauthorizedHandler.sendEmptyMessage(HTTP_UNAUTHORIZED);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Handles an expired session (HTTP 401) by logging out
	 */
	private final int HTTP_UNAUTHORIZED = 401;

	/**
	 * Created without a looper, the handler is bound to the thread that constructs this loader,
	 * and the logout runs there.
	 */
	Handler unauthorizedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HTTP_UNAUTHORIZED) {
				TibbrUtils.logout(context);
			}
		};
	};

	/**
	 * Value assigned to the request's result text
	 */
	private String requestParams = "";

}

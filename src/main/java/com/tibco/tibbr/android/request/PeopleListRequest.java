/*
 * Downloads one page of users with a background GET and merges the result into a list screen's
 * data source and footer. The request gets this object as its callback, so onRequestFinished or
 * onRequestFailed fills the shared fields people, totalEntries, error, lastFailure and statusCode,
 * and onPostExecute reads them when the task completes. onPreExecute cancels when there is no
 * active network; otherwise it puts the list or footer into a loading state, which onPostExecute
 * undoes on both paths. On success the users are appended, the total is broadcast, and the counts
 * decide the see-more button's text, colour and clickability.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.tibco.tibbr.android.controllers.MessagePostComponent;
import com.tibco.tibbr.android.model.User;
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
 * Represents requests used to download People List.
 */
public class PeopleListRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param dataSource
	 * @param listDelegate
	 * @param failureDelegate
	 * @param footer
	 * @param key
	 */
	public PeopleListRequest(Context context, IDataSource dataSource, IListDelegate listDelegate,
			IRequestDelegate failureDelegate, Retryable footer, String key) {
		this.context = context;
		this.dataSource = dataSource;
		self = this;
		this.footer = footer;
		this.failureDelegate = failureDelegate;
		this.listDelegate = listDelegate;
		this.key = key;
		fileStore = new TibbrUtils(this.context);

		// inlineLoading is read once here from isRefreshing. It later decides whether loading
		// hides the list itself or flips the footer switcher.
		if (this.listDelegate != null) {
			this.inlineLoading = listDelegate.isRefreshing();
		}
	}

	/**
	 * Parse response into the list.
	 * 
	 * @param object
	 * @return
	 */
	private ArrayList<?> parseItems(JSONObject object) {

		// Builds one User per element of the items array and records total_entries in the shared
		// field. On a JSONException the users parsed so far are returned. If total_entries is
		// missing, that lookup throws first, so the list is empty and totalEntries keeps its
		// earlier value, which is -1 on a fresh request.
		ArrayList<User> returnList = new ArrayList<User>();
		try {
			totalEntries = object.getInt("total_entries");
			JSONArray array = object.getJSONArray("items");

			for (int i = 0; i < array.length(); i++) {
				JSONObject messageJson = array.getJSONObject(i);

				User user = new User(messageJson);
				returnList.add(user);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnList;
	}

	private Context context;
	private IDataSource dataSource;
	public boolean useCache;
	/**
	 * Holds the users parsed from a successful response, which onPostExecute hands to the data
	 * source. It stays null when no successful body was parsed.
	 */
	public ArrayList<User> people;
	final PeopleListRequest self;
	private Retryable footer;
	private String key;
	private boolean inlineLoading;
	private IListDelegate listDelegate;
	private IRequestDelegate failureDelegate;
	private TibbrUtils fileStore;

	/**
	 * Stored through setStatus and read in onPostExecute, where a 500 or 503 swaps in the
	 * service-unavailable message.
	 */
	private int statusCode;

	/**
	 * Set http status code.
	 * 
	 * @param statusCode
	 */
	@Override
	public void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	protected Object doInBackground(Object... params) {

		try {

			error = null;
			// params must hold the URL at index 0 and an endpoint string at index 1. The endpoint
			// is passed to the request as resultText.
			url = (String) params[0];
			endpoint = (String) params[1];

			final ResponseParser parser = new ResponseParser();

			final UrlRequest request = new UrlRequest(url, this, this.context);

			// With certificate validation on, keep-alive follows useCache; with it off, keep-alive
			// is always requested.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = useCache;
			} else {
				request.keepAlive = true;
			}

			try {
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.resultText = endpoint;
				request.cacheable = true;
				// Results come back through onRequestFinished or onRequestFailed on this object,
				// because it was passed to the UrlRequest constructor. An exception thrown here is
				// only logged and leaves error null.
				request.execute();

			} catch (Exception e) {
				Logger.getLogger(PeopleListRequest.class.getName()).log(Level.SEVERE, null, e);

			}

			if (isCancelled()) {
			}

		} catch (Exception e) {
			Logger.getLogger(PeopleListRequest.class.getName()).log(Level.SEVERE, null, e);
		}
		// The return value is unused; onPostExecute works from the fields set by the callbacks.
		return null;
	}

	String endpoint = null;
	private String url = null;
	/**
	 * Stays -1 until a response carrying total_entries is parsed.
	 */
	private int totalEntries = -1;
	private String emptyMessage = "";
	private boolean hasMore = false;
	/**
	 * Grey by default; it becomes blue only when more users remain to load.
	 */
	private String buttonColor = "#313131";

	Object lastFailure = null;

	private StatusInfo error = null;

	@Override
	protected void onPreExecute() {

		ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Without an active network the task is cancelled before any UI state is changed.
		if (activeNetInfo == null) {
			// if network is not connected
			cancel(true);
			return;
		}

		if (listDelegate != null) {
			if (listDelegate.getSeeMoreButton() != null) {
				listDelegate.getSeeMoreButton().setClickable(false);
			}
			if (inlineLoading) {
				// On an inline refresh with nothing loaded yet, the list and the see-more button
				// are hidden. Otherwise the footer switcher moves to its next child, and
				// onPostExecute reverses that with showPrevious.
				if (dataSource.getItemCount() == 0) {
					/* if its a new load or refresh, hide the list and footer */
					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getSeeMoreButton().setVisibility(View.GONE);
				}
			} else {
				if (null != listDelegate.getFooterSwitcher()) {
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {

		// In inline mode the adapter is refreshed on both the success and the failure path.
		if (inlineLoading && dataSource != null) {
			dataSource.notifyDataSetChanged();
		}

		if (error != null) {

			if (error.message != null) {
				// Messages containing the peer-certificate text are not toasted, and they also
				// skip the list-hiding branch below.
				if (!error.message.contains("No peer certificate")) {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
				}

				if (lastFailure != null && listDelegate != null
						&& listDelegate.getListView().getEmptyView() != null) {
					// For timeout, unreachable-network and unknown-host failures the empty view is
					// hidden, so the screen does not also show its empty message.
					if ((lastFailure.toString().contains("Connection timed out"))
							|| (lastFailure.toString().contains("Network unreachable"))
							|| (lastFailure.toString().contains("The operation timed out"))
							|| (lastFailure.toString().contains("UnknownHostException"))) {

						/* remove empty message */

						listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
					}
				}
			}

			if (listDelegate == null) {
				return;
			}

			if (error.message != null && !error.message.contains("No peer certificate")) {
				listDelegate.getListView().setVisibility(View.GONE);
				// For a 500 or 503, the service-unavailable text goes into the see-more button's
				// customMessageTextView before the button is made visible.
				if (statusCode == 500 || statusCode == 503) {
					String emptyMessage = context
							.getResources()
							.getString(R.string.tibbr_server_service_unavailable_error_message);
					((TextView) listDelegate.getSeeMoreButton()
							.findViewById(R.id.customMessageTextView)).setText(emptyMessage);
				}

				listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
			}

			if (!inlineLoading) {
				if (null != listDelegate.getFooterSwitcher()) {
					listDelegate.getFooterSwitcher().showPrevious();
				}
			}

			if (listDelegate.getSeeMoreButton() != null) {
				// Re-enabled here because onPreExecute made the button unclickable.
				listDelegate.getSeeMoreButton().setClickable(true);
			}

		} else {

			// update following count
			if (totalEntries > 0) {
				Intent intent = new Intent();
				intent.setAction("following_count");
				intent.putExtra("count", totalEntries);
				context.sendBroadcast(intent);
			}

			if (people != null && people.size() > 0) {
				if (null != dataSource) {
					dataSource.addItems(people);
				}
			}

			if (dataSource != null) {
				dataSource.setTotalCount(this.totalEntries);

				// The counts after appending choose the button text. Example: a total of 45 with
				// 20 items gives see_more_text, shown in blue and clickable. 45 of 45 gives
				// no_more_people_text. A total of 0, or no items, gives no_people_text and hides
				// the empty view. In both of the last two cases hasMore is false.
				if ((totalEntries == 0) || (dataSource.getItemCount() == 0)) {
					emptyMessage = this.context.getString(R.string.no_people_text);
					if (listDelegate != null && listDelegate.getListView().getEmptyView() != null) {
						listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
					}
					hasMore = false;
				} else if (dataSource.getItemCount() == this.totalEntries) {
					emptyMessage = this.context.getString(R.string.no_more_people_text);
					hasMore = false;
				} else {
					emptyMessage = this.context.getString(R.string.see_more_text);
					hasMore = true;
					this.buttonColor = "#00568d";
				}
			}

			if (footer != null) {
				// The footer's onRetry and the delegate's onRequestFinished(null) run before the
				// cancellation check below, so they run even when the task was cancelled.
				footer.onRetry();
			}

			if (this.delegate != null) {
				this.delegate.onRequestFinished(null);
			}

			if (!isCancelled()) {
				if (listDelegate == null) {
					return;
				}

				if (listDelegate.getSeeMoreButton() != null) {
					listDelegate.getSeeMoreButton().setVisibility(View.GONE);
				}
				listDelegate.getListView().setVisibility(View.VISIBLE);

				if (!inlineLoading) {
					if (null != listDelegate.getFooterSwitcher()) {
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}

				if (listDelegate.getSeeMoreButton() != null) {
					Button loadMoreButton = listDelegate.getSeeMoreButton();
					String textColor = buttonColor;

					// The chosen message is coloured with buttonColor across its full length.
					// Clickability follows hasMore, so the button is clickable only while more
					// users remain.
					Spannable spans = new SpannableString(emptyMessage);
					spans.setSpan(new ForegroundColorSpan(Color.parseColor(textColor)), 0,
							emptyMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					loadMoreButton.setText(spans);

					listDelegate.getSeeMoreButton().setClickable(hasMore);

				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public IRequestDelegate delegate;

	/**
	 * Request failed
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		final StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		// error must be an Exception, as the cast requires. Status -1 marks a failure with no HTTP
		// status. Both delegates are told, and a debug report is sent.
		statusInfo.message = ((Exception) error).getLocalizedMessage();
		lastFailure = error;
		this.error = statusInfo;

		if (delegate != null) {
			delegate.onRequestFailed(error, request);
		}

		if (this.failureDelegate != null) {
			this.failureDelegate.onRequestFailed(error, request);
		}

		fileStore.sendDebugReport(lastFailure.toString());
	}

	/**
	 * Request finished.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();

		final JSONObject responseJson = (JSONObject) response.getBody();

		String errorsMessage = null;

		// A null body sets nothing, so onPostExecute takes the success path with people still null
		// and totalEntries unchanged.
		if (null != responseJson) {

			if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
				people = (ArrayList<User>) this.parseItems(responseJson);

				MessagePostComponent.doNothing();

				if (delegate != null) {
					this.delegate.onRequestFinished(request);
				}
			} else {

				try {
					// A top-level error string is preferred over errors.error. If neither key
					// exists, errorsMessage stays null: onPostExecute shows no toast and skips the
					// list hiding, but still restores the footer and re-enables the button.
					if (!responseJson.isNull("error")) {
						errorsMessage = responseJson.getString("error");
						if (delegate != null) {
							this.delegate.onRequestFailed(new Exception(errorsMessage), request);
						}
						fileStore.sendDebugReport(errorsMessage);

					} else if (!responseJson.isNull("errors")) {
						JSONObject errors = responseJson.getJSONObject("errors");
						errorsMessage = errors.getString("error");

						if (delegate != null) {
							this.delegate.onRequestFailed(new Exception(errorsMessage), request);
						}

						fileStore.sendDebugReport(errorsMessage);
					}
				} catch (Exception e) {

					// Send debug report
					fileStore.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				// error is set for every non-2xx JSON response, even when reading the message
				// failed, and this sends onPostExecute down its failure path.
				final StatusInfo statusInfo = new StatusInfo();

				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errorsMessage;
				error = statusInfo;
			}
		}
	}

}

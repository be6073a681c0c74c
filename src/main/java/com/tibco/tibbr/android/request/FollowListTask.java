/*
 * Loads one page of followed subjects for a list screen and updates that screen's list, footer and
 * see-more button. onPreExecute cancels when no network is active; otherwise it locks the see-more
 * button and shows a loading state. doInBackground issues a GET for the URL in the first parameter
 * and hands this task to the request as its callback. onRequestFinished and onRequestFailed fill
 * items, totalEntries or error, and onPostExecute reads those fields to add items, broadcast the
 * count and restyle the footer.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Subject;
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

public final class FollowListTask extends
		AsyncTaskBase<Object, Integer, Object> implements
		IRequestModel {
	private Context context;
	private IDataSource dataSource;
	/**
	 * Null means success to onPostExecute; either callback sets it on failure, and doInBackground
	 * clears it before the request.
	 */
	private StatusInfo error = null;
	private String url = null;
	private ArrayList<Subject> items;
	private Retryable refreshListener;

	/**
	 * Stays -1 until a response's total_entries is parsed, and is compared with the data source's
	 * item count to choose the footer text.
	 */
	private int totalEntries = -1;

	private String footerText = "";
	private boolean hasMore = false;
	/**
	 * Read once in the constructor from listDelegate.isRefreshing(). True makes the task hide the
	 * empty list and notify the data source; false makes it use the footer switcher as the loading
	 * state.
	 */
	private boolean isLocalList = false;
	final FollowListTask self;
	/**
	 * Replaced by the highlight colour only when more items remain.
	 */
	private String footerColor = "#313131";

	public boolean useCache;
	private int requestMode;

	private IListDelegate listDelegate;
	private IRequestDelegate requestDelegate;
	private TibbrUtils errorReporter;
	/**
	 * The raw failure object from onRequestFailed, whose toString onPostExecute searches for
	 * network failure phrases.
	 */
	Object lastError = null;

	public FollowListTask(Context aContext, IDataSource dataSource,
			IListDelegate listDelegate, IRequestDelegate _requestDelegate,
			Retryable refreshListener) {
		this.context = aContext;
		this.dataSource = dataSource;
		this.self = this;
		this.listDelegate = listDelegate;
		this.refreshListener = refreshListener;
		this.requestDelegate = _requestDelegate;
		if (this.listDelegate != null)
			isLocalList = this.listDelegate.isRefreshing();
		this.errorReporter = new TibbrUtils(context);
	}

	/**
	 * Sets totalEntries as a side effect before reading items. A JSONException is only printed, so
	 * a body without total_entries leaves totalEntries at its previous value, -1 on a new task,
	 * and returns an empty list.
	 */
	private ArrayList<?> parseFollowers(JSONObject json) {
		ArrayList<Subject> messages = new ArrayList<Subject>();
		try {
			totalEntries = json.getInt("total_entries");
			JSONArray result = json.getJSONArray("items");
			for (int i = 0; i < result.length(); i++) {
				Subject message = new Subject(result.getJSONObject(i));
				messages.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {
			error = null;
			// params[0] must be the URL string; otherwise the outer catch logs the exception and
			// no result fields are set.
			url = (String) params[0];
			ResponseParser mCustomResponse = new ResponseParser();
			// Passing this makes the task the request's callback, so onRequestFinished or
			// onRequestFailed fill the fields that onPostExecute reads.
			UrlRequest urlRequest = new UrlRequest(url, this, context);
			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = useCache;
			} else {
				urlRequest.keepAlive = true;
			}
			try {
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "GET";
				urlRequest.response = mCustomResponse;
				urlRequest.cacheable = true;
				urlRequest.execute();
			} catch (Exception e1) {
				Logger.getLogger(SubjectListRequest.class.getName()).log(
						Level.SEVERE, null, e1);
			}

		} catch (Exception e) {
			Logger.getLogger(SubjectListRequest.class.getName()).log(
					Level.SEVERE, null, e);
		}
		// onPostExecute works from the fields set by the callbacks, not from this return value.
		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the task is cancelled before any request is made, and the footer
		// and button are left as they were.
		if (connMgr.getActiveNetworkInfo() == null) {
			cancel(true);
		} else if (listDelegate != null) {
			if (listDelegate.getSeeMoreButton() != null)
				listDelegate.getSeeMoreButton().setClickable(false);
			if (isLocalList) {
				if (dataSource.getItemCount() != 0) {

				} else {
					// An empty local list is hidden together with the message container while the
					// first page loads.
					listDelegate.getListView()
							.setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer()
							.setVisibility(View.GONE);
				}

			} else {
				// Switches the footer to its loading view; onPostExecute calls showPrevious on
				// both the success and error paths to switch back.
				if (listDelegate.getFooterSwitcher() != null)
					listDelegate.getFooterSwitcher().showNext();
			}

		}
	}

	@Override
	public final void setStatus(int requestMode) {
		this.requestMode = requestMode;
	}

	@Override
	protected final void onPostExecute(final Object result) {

		ForegroundColorSpan span = null;
		SpannableString footerStyledString;

		if (isLocalList)
			dataSource.notifyDataSetChanged();
		if (error != null) {

			if (error.message != null) {
				// Timeouts, unreachable networks and unknown hosts are recognised from lastError's
				// text, and for these the list's empty view is hidden.
				if (listDelegate != null && lastError != null
						&& (lastError.toString().contains(
								"Connection timed out")
								|| lastError.toString().contains(
										"Network unreachable")
								|| lastError.toString().contains(
										"The operation timed out") || lastError
								.toString().contains("UnknownHostException"))) {
					listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
				}
			}

			if (listDelegate != null) {
				if (error != null && error.message != null) {
					// A message mentioning No peer certificate keeps the list visible; any other
					// message swaps the list for the custom message container.
					if (!error.message.contains("No peer certificate")) {
						listDelegate.getListView()
								.setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer()
								.setVisibility(View.VISIBLE);
					}
				}
				if (!isLocalList) {
					if (listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}
				if (listDelegate.getSeeMoreButton() != null) {
					listDelegate.getSeeMoreButton().setClickable(true);
				}

			}

		} else {

			// A positive total such as 7 is broadcast as the following_count action with the extra
			// count set to 7. A total of 0 or the -1 default sends nothing.
			if (totalEntries > 0) {
				Intent statusBarAdded = new Intent();
				statusBarAdded.setAction("following_count");
				statusBarAdded.putExtra("count", totalEntries);
				context.sendBroadcast(statusBarAdded);
			}
			if (items != null && items.size() > 0) {
				dataSource.addItems(items);
			}
			dataSource.setTotalCount(totalEntries);
			// Same footer rule as the message list: 12 entries with 5 loaded leaves the footer
			// clickable in the highlight colour with the see-more text, and 12 of 12 disables it
			// with the no-more-results text.
			if (totalEntries != 0 && dataSource.getItemCount() != 0) {
				if (dataSource.getItemCount() == totalEntries) {
					footerText = context
							.getString(R.string.no_more_result_text);
					hasMore = false;
				} else {
					footerText = context
							.getString(R.string.see_more_text);
					hasMore = true;
					footerColor = "#00568d";
				}
			} else {
				// Reached when the total is 0 or the data source holds no items: the empty view is
				// hidden and the footer shows the no-result text.
				footerText = context.getString(R.string.no_result_text);
				if (listDelegate != null)
					listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
				hasMore = false;
			}

			if (refreshListener != null) {
				refreshListener.onRetry();
			}

			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer()
						.setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
				if (!isLocalList) {
					if (listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}
				if (listDelegate.getSeeMoreButton() != null) {
					// The colour span covers the whole footer text, and the button is clickable
					// only when hasMore is true.
					footerStyledString = new SpannableString(footerText);
					span = new ForegroundColorSpan(Color.parseColor(footerColor));
					footerStyledString.setSpan(span, 0, footerText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					listDelegate.getSeeMoreButton().setText(
							footerStyledString);
					listDelegate.getSeeMoreButton().setClickable(
							hasMore);
				}
			}

		}
	}

	@Override
	public final void onRequestFailed(Object error, IURLRequest aRequest) {
		// Status code -1 marks a transport failure, unlike the HTTP code stored by
		// onRequestFinished. The error must be an Exception for the cast below.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		lastError = error;
		this.error = status;
		this.errorReporter.sendDebugReport(error.toString());
		if (requestDelegate != null) {
			requestDelegate.onRequestFailed(error, aRequest);
		}
	}

	@Override
	public final void onRequestFinished(IURLRequest aRequest) {
		IResponse requestResponse = aRequest.getResponse();

		// A null body sets neither items nor error, so onPostExecute takes the success branch with
		// whatever values those fields already held.
		JSONObject json = (JSONObject) requestResponse.getBody();
		if (json != null) {
			// Only 200 and 201 count as success; any other code becomes an error carrying that
			// code.
			if (requestResponse.getStatusCode() == 200
					|| requestResponse.getStatusCode() == 201) {

				items = (ArrayList<Subject>) parseFollowers(json);
			} else {
				String errorMessage = null;
				try {
					// The message comes from a top-level error string, else from errors.error. If
					// neither exists, the message stays null and onPostExecute skips the
					// message-based view changes but still restores the footer and button.
					if (!json.isNull("error")) {
						errorMessage = json.getString("error");
						errorReporter.sendDebugReport(errorMessage);
					} else if (!json.isNull("errors")) {
						errorMessage = json.getJSONObject("errors").getString(
								"error");
						errorReporter.sendDebugReport(errorMessage);
					}
				} catch (JSONException e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				StatusInfo status = new StatusInfo();
				status.statusCode = requestResponse.getStatusCode();
				status.message = errorMessage;
				error = status;
			}
		}
	}
}

/*
 * Loads one page of comment history for a list screen and shows it. onPreExecute cancels with a
 * toast when no network is active; otherwise it disables the see-more button and either hides the
 * empty views or flips the footer switcher to its loading view. doInBackground issues the GET, and
 * the UrlRequest callbacks record either parsed items with total_entries or a StatusInfo error in
 * fields. onPostExecute reads those fields on the UI thread to add items, broadcast the count and
 * set the footer text, color and clickability, or to show the error container. usesListView, fixed
 * at construction from the delegate's isRefreshing, chooses between hiding the list and switching
 * the footer.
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
import com.tibco.tibbr.android.model.Comment;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryLoader extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private boolean usesListView = false;
	/**
	 * Non-null means onPostExecute takes the error path; null means the success path.
	 */
	private StatusInfo error = null;
	private String url = null;
	private Retryable callback;
	/**
	 * Stays -1 until a response carries total_entries.
	 */
	private int totalEntries = -1;
	private ArrayList<Comment> items;
	private Context context;
	private IListDelegate listDelegate;
	private IDataSource dataSource;
	private IRequestDelegate requestDelegate;
	/**
	 * Footer text, clickability and color, worked out in onPostExecute and applied to the see-more
	 * button.
	 */
	private String messageText = "";
	private boolean hasMore = false;
	private String textColor = "#313131";
	final HistoryLoader self;
	/**
	 * Raw failure object, used in onPostExecute to recognise timeout and unreachable-network
	 * messages.
	 */
	Object lastError = null;
	private TibbrUtils storage;
	public boolean cacheEnabled;

	private int statusCode;

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	public HistoryLoader(Context ctx, IDataSource source, IListDelegate delegate,
			IRequestDelegate reqDel, Retryable callback) {
		context = ctx;
		dataSource = source;
		self = this;
		listDelegate = delegate;
		this.callback = callback;
		this.requestDelegate = reqDel;
		// Read once here; a refreshing list is hidden while empty instead of flipping the footer.
		if (listDelegate != null)
			this.usesListView = delegate.isRefreshing();
		storage = new TibbrUtils(context);

	}

	@Override
	protected final Object doInBackground(Object... params) {
		UrlRequest client = null;
		try {

			// Cleared before the request so onPostExecute only sees a failure from this request.
			this.error = null;
			this.url = (String) params[0];
			ResponseParser response = new ResponseParser();
			client = new UrlRequest(this.url, this, context);

			boolean isKeepAlive = AppSettings.isValidateSslCert();
			if (isKeepAlive) {
				client.keepAlive = cacheEnabled;
			} else {
				client.keepAlive = true;
			}

			try {
				client.headers = TibbrUtils.getDefaultHeaders();
				client.method = "GET";
				client.response = response;
				client.cacheable = true;
				client.execute();
			} catch (Exception ex) {
				Logger.getLogger(SubjectListRequest.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(SubjectListRequest.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}

	/**
	 * total_entries is read first, so if it is missing the JSONException leaves an empty list and
	 * totalEntries unchanged; a bad item stops parsing there but keeps the items before it.
	 */
	private ArrayList<?> parseItems(JSONObject results) {
		ArrayList<Comment> parsedItems = new ArrayList<Comment>();
		try {
			totalEntries = results.getInt("total_entries");

			JSONArray itemsArray = results.getJSONArray("items");
			for (int i = 0, len = itemsArray.length(); i < len; i++) {

				JSONObject item = itemsArray.getJSONObject(i);
				parsedItems.add(new Comment(item));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parsedItems;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager.getActiveNetworkInfo();
		if (netInfo == null) {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
			cancel(true);
		} else if (listDelegate != null) {

			if (listDelegate.getSeeMoreButton() != null)
				listDelegate.getSeeMoreButton().setClickable(false);
			// During a refresh of an empty list, both list and message container stay hidden until
			// the load ends.
			if (usesListView) {
				if (dataSource.getItemCount() == 0) {
					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer().setVisibility(
							View.GONE);
				}
			} else {
				// Matched by showPrevious in onPostExecute on both the error and success paths.
				if (listDelegate.getFooterSwitcher() != null)
					listDelegate.getFooterSwitcher().showNext();
			}
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (usesListView)
			dataSource.notifyDataSetChanged();

		if (error != null) {
			// Timeout, unreachable-network and unknown-host failures hide the list's empty view.
			if (listDelegate != null && error.message != null && lastError != null
					&& (lastError.toString().contains("Connection timed out")
							|| lastError.toString().contains(
									"Network unreachable")
							|| lastError.toString().contains(
									"The operation timed out") || lastError
							.toString().contains("UnknownHostException"))) {
				listDelegate.getListView().getEmptyView()
						.setVisibility(View.GONE);
			}
			if (listDelegate != null) {
				// Certificate failures leave the list as it is; other errors replace it with the
				// message container, whose text changes for status 500 or 503 as set through
				// setStatus.
				if (error != null && (error.message == null || !error.message.contains("No peer certificate"))) {
					listDelegate.getListView().setVisibility(View.GONE);
					if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						String customMessage = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
						TextView mCustomMessageTextView = (TextView) listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);
						mCustomMessageTextView.setText(customMessage);
					}
					listDelegate.getCustomMessageContainer().setVisibility(
							View.VISIBLE);
				}
				if (!usesListView) {
					if (listDelegate.getFooterSwitcher() != null)
						listDelegate.getFooterSwitcher().showPrevious();
				}
				if (listDelegate.getSeeMoreButton() != null)
					listDelegate.getSeeMoreButton().setClickable(true);
			}
		} else {
			// The count broadcast goes out only when the server reported at least one entry.
			if (totalEntries > 0) {
				Intent commentCount = new Intent();
				commentCount.setAction("following_count");
				commentCount.putExtra("count", totalEntries);
				context.sendBroadcast(commentCount);
			}
			if (items != null && items.size() > 0)
				dataSource.addItems(items);
			dataSource.setTotalCount(totalEntries);

			// An empty result on the first page shows the no-history text and turns paging off.
			if (totalEntries == 0 || dataSource.getItemCount() == 0) {
				messageText = context
						.getString(R.string.no_history_text);
				if (listDelegate != null)
					listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
				hasMore = false;
			} else {

				// With 45 total and 20 loaded, hasMore is true and the footer is blue, clickable and
				// offers to see more.
				if (dataSource.getItemCount() == totalEntries) {
					// Equal counts, such as 45 of 45, mean nothing is left to load.
					messageText = context
							.getString(R.string.no_more_result_text);
					hasMore = false;
				} else {

					messageText = context
							.getString(R.string.see_more_text);
					hasMore = true;
					// Only this branch changes the color; the other texts keep the default dark
					// gray.
					textColor = "#00568d";
				}
			}

			// Called after every successful load, not only after a retry.
			if (callback != null) {
				callback.onRetry();
			}

			if (listDelegate != null) {

				listDelegate.getCustomMessageContainer().setVisibility(
						View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
				if (!usesListView) {
					if (listDelegate.getFooterSwitcher() != null)
						listDelegate.getFooterSwitcher().showPrevious();
				}
				if (listDelegate.getSeeMoreButton() != null) {

					Button btn = listDelegate.getSeeMoreButton();
					String text = messageText;
					String color = textColor;
					// The color span covers the whole text.
					Spannable spannable = new SpannableString(text);
					spannable.setSpan(
							new ForegroundColorSpan(Color.parseColor(color)),
							0,
							messageText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					btn.setText(spannable);
					listDelegate.getSeeMoreButton().setClickable(hasMore);

				}
			}
		}
	}


	@Override
	public final void onRequestFailed(Object result, IURLRequest request) {

		// Recording error here sends onPostExecute down its error path.
		StatusInfo info = new StatusInfo();
		info.statusCode = -1;
		info.message = ((Exception) result).getLocalizedMessage();
		lastError = result;
		error = info;
		storage.sendDebugReport(result.toString());
		if (requestDelegate != null) {
			requestDelegate.onRequestFailed(result, request);
		}
	}

	@Override
	public final void onRequestFinished(IURLRequest request) {
		
		IResponse response = request.getResponse();
		JSONObject result = (JSONObject) response.getBody();
		String errorMessage = null;

		// A null body sets neither items nor error, so onPostExecute takes the success path with
		// no new items and totalEntries -1; with an empty data source that shows the no-history
		// text, and otherwise a count never equal to -1 shows see-more.
		if (result != null) {
			// Non-2xx replies become a StatusInfo carrying the HTTP code and the message from
			// "error" or "errors.error".
			if ((response.getStatusCode() != HttpStatus.SC_OK &&
					response.getStatusCode() != HttpStatus.SC_CREATED)) {

				try {

					if (result != null && !result.isNull("error")) {
						errorMessage = result.getString("error");
						storage.sendDebugReport(errorMessage);
					} else if (result != null && !result.isNull("errors")) {
						JSONObject errors = result.getJSONObject("errors");
						errorMessage = errors.getString("error");
						storage.sendDebugReport(errorMessage);
					}
				} catch (JSONException e) {
					storage.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				StatusInfo info = new StatusInfo();
				info.statusCode = response.getStatusCode();
				info.message = errorMessage;
				error = info;
			} else {

				// Success stores both items and totalEntries for onPostExecute.
				items = (ArrayList<Comment>) parseItems(result);

			}
		}
	}

}

/*
 * Loads shared users, subjects and apps with a cacheable GET, merges them into `SharedItem`
 * objects, and drives a list screen through `IDataSource` and `IListDelegate`. `onPreExecute`
 * disables the see-more button and either hides the list on an empty first load or flips the
 * footer switcher, depending on `paged`. The request's callbacks either store a failure
 * `StatusInfo` in `result` or parse `sharedItems`. `onPostExecute` branches on `result`: an error
 * shows a toast and the message container, while success appends items, sets the total, and labels
 * the see-more button. A non-null `result` is what separates failure from success.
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
import android.widget.Button;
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
import com.tibco.tibbr.android.feed.SharedItem;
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
 * Request model that loads the shared users, subjects and apps.
 */
public class SharedListRequestModel extends
		AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	/** The progress. */
	private int progress;

	private Context context;

	/** The result. */
	private StatusInfo result = null;

	/**
	 * The raw error from `onRequestFailed`. `onPostExecute` searches its text for timeout and host
	 * errors to decide whether to hide the list's empty view.
	 */
	Object lastFailure = null;

	/** The url. */
	private String url = null;

	/**
	 * Only consulted while SSL validation is on, where it becomes the request's `keepAlive`.
	 */
	public boolean useCache;

	/**
	 * Request Delegates.
	 */
	public IRequestDelegate delegate;

	/**
	 * Receives the parsed items and the total count; it is checked for null before use in
	 * `onPostExecute`.
	 */
	private IDataSource dataSource;
	/**
	 * Supplies the list view, message container, footer switcher and see-more button; when null,
	 * every view update is skipped.
	 */
	private IListDelegate listDelegate;

	
	/**
	 * `onRetry` is called after each load that ends with no recorded `result`.
	 */
	private Retryable pager;
	/**
	 * Also receives transport failures, after `delegate` has been told.
	 */
	private IRequestDelegate fallbackDelegate;
	/**
	 * -1 means no section supplied total_entries; `parseShared` resets it on each parse, and
	 * `onPostExecute` passes it to `setTotalCount` unchanged.
	 */
	private int totalEntries = -1;
	private String emptyMessage = "";
	private boolean hasMore = false;
	private String textColor = "#313131";

	final SharedListRequestModel self;
	/**
	 * Filled by `onRequestFinished` on a 200/201 response and appended to `dataSource` in
	 * `onPostExecute`.
	 */
	public ArrayList<SharedItem> sharedItems;
	/** The body. */
	String body = null;

	/** The tag. */
	private String tag = null;

	private TibbrUtils errorReporter;

	/** Paging flag taken from the list delegate. */
	private boolean paged = false;

	/**
	 * `paged` is read from `isRefreshing()` once, here; later changes on the list delegate are not
	 * seen by this instance.
	 */
	public SharedListRequestModel(Context context, IDataSource dataSource,
			IListDelegate listDelegate, IRequestDelegate fallbackDelegate,
			Retryable pager, String tag) {
		this.context = context;
		this.dataSource = dataSource;
		this.self = this;
		this.pager = pager;
		this.fallbackDelegate = fallbackDelegate;
		this.listDelegate = listDelegate;
		this.tag = tag;
		errorReporter = new TibbrUtils(this.context);
		if (this.listDelegate != null) {
			this.paged = listDelegate.isRefreshing();
		}
	}
   
	/**
	 * Merges shared_users, shared_subjects and shared_apps into one list, in that order, and sums
	 * their total_entries. The users section assigns totalEntries; the other two add to its
	 * current value, counting an unset total as zero. Example: users 5, subjects 3, apps 2 gives 10.
	 * Without users, subjects 3 and apps 2 give 3 + 2 = 5. A JSONException stops parsing, and the items gathered so far are
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> parseShared(JSONObject response) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			// Reset first so a total from an earlier parse is not added onto.
			totalEntries = -1;

			JSONObject sharedUsersObject = null;
			JSONArray usersArray = null;

			if (!response.isNull("shared_users")) {

				sharedUsersObject = response.getJSONObject("shared_users");
				if (!sharedUsersObject.isNull("total_entries")) {
					totalEntries = sharedUsersObject.getInt("total_entries");
				}

				usersArray = sharedUsersObject.getJSONArray("items");
				int len = usersArray.length();
				for (int i = 0; i < len; i++) {
					// `T` is erased, so every element is a `SharedItem` whatever the caller's
					// element type.
					list.add((T) new SharedItem(
							usersArray.getJSONObject(i)));
				}
			}

			if (!response.isNull("shared_subjects")) {

				sharedUsersObject = response.getJSONObject("shared_subjects");
				if (!sharedUsersObject.isNull("total_entries")) {
					totalEntries = Math.max(totalEntries, 0) + sharedUsersObject.getInt("total_entries");
				}

				usersArray = sharedUsersObject.getJSONArray("items");
				int len = usersArray.length();
				for (int i = 0; i < len; i++) {
					list.add((T) new SharedItem(
							usersArray.getJSONObject(i)));
				}

			}

			if (!response.isNull("shared_apps")) {

				sharedUsersObject = response.getJSONObject("shared_apps");
				if (!sharedUsersObject.isNull("total_entries")) {
					totalEntries = Math.max(totalEntries, 0) + sharedUsersObject.getInt("total_entries");
				}

				usersArray = sharedUsersObject.getJSONArray("items");
				int len = usersArray.length();
				for (int i = 0; i < len; i++) {
					list.add((T) new SharedItem(
							usersArray.getJSONObject(i)));
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Run an asynchronous http request.
	 * 
	 * @param Objects
	 *            the objects
	 */
	@Override
	protected final Object doInBackground(Object... Objects) {

		// `Objects` must hold the URL at index 0 and a body string at 1; the body is set as
		// `resultText` even though the method is GET.
		try {
			result = null;
			this.url = (String) Objects[0];
			this.body = (String) Objects[1];

			ResponseParser parser = new ResponseParser();

			UrlRequest request = new UrlRequest(this.url, this, this.context);
			
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}

			try {
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.resultText = this.body;
				// Unlike the error path's toast, the response may be served from cache here
				// because `cacheable` is true.
				request.cacheable = true;
				request.execute();
			} catch (Exception e) {
				Logger.getLogger(SharedListRequestModel.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(SharedListRequestModel.class.getName()).log(
					Level.SEVERE, null, e);
		}

		return null;
	}

	/**
	 * Called when the request is about to execute.
	 */
	@Override
	protected final void onPreExecute() {
		
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		// Without an active network the task is cancelled before any view is touched.
		if (activeNetwork == null) {
			cancel(true);
		} else {
		
			if (listDelegate != null) {
				if (listDelegate.getSeeMoreButton() != null) {
					// Disabled during loading; `onPostExecute` re-enables it on the error path,
					// and sets it from `hasMore` on success.
					listDelegate.getSeeMoreButton().setClickable(false);
	
				}
				// On a paged load with no items yet, the list and the message container are
				// hidden. On a non-paged load, the footer advances, and `showPrevious` in
				// `onPostExecute` undoes it.
				if (this.paged) {
					// Loading initial data
					if (dataSource.getItemCount() == 0) {
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					}
				} else if (listDelegate.getFooterSwitcher() != null) {
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}

	}
	
	@Override
	public final void setStatus(int requestCode) {
		progress = requestCode;
	}

	/**
	 * Called when UI logic is to be executed this method can perform operations
	 * like notifying the user based on the result.
	 * 
	 * @param Object
	 *            the result
	 */
	@Override
	protected final void onPostExecute(Object Object) {

		// For paged loads, this notification happens regardless of outcome, before the success
		// branch appends items.
		if (paged) {
			if (dataSource != null) {
				this.dataSource.notifyDataSetChanged();
			}

		}
		// A non-null `result` means `onRequestFailed` or a non-2xx response ran. Otherwise this is
		// the success path.
		if (result != null) {
			if (result.message != null) {

				if (!result.message.contains("No peer certificate")) {
					Toast.makeText(this.context, result.message,
							Toast.LENGTH_SHORT).show();
				}
				// For timeouts, unreachable networks and unknown hosts, the empty view is hidden.
				// This needs a list delegate.
				if (listDelegate != null && this.lastFailure != null
						&& (this.lastFailure.toString().contains(
								"Connection timed out")
								|| this.lastFailure.toString().contains(
										"Network unreachable")
								|| this.lastFailure.toString().contains(
										"The operation timed out") || this.lastFailure
								.toString().contains("UnknownHostException"))) {
					listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
				}
			}
			// The list is replaced by the message container only when a message exists, so a
			// non-2xx body with neither "error" key leaves the list visible.
			if (listDelegate != null) {
				if (result.message != null
						&& !result.message.contains("No peer certificate")) {
					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
				}
				if (!this.paged) {
					if (listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}
				if (listDelegate.getSeeMoreButton() != null) {
					listDelegate.getSeeMoreButton().setClickable(true);
				}
			}
		} else {
			// An empty or null `sharedItems` adds nothing, but the total and button label are
			// still updated below.
			if (this.sharedItems != null && this.sharedItems.size() > 0
					&& dataSource != null) {
				this.dataSource.addItems(this.sharedItems);
			}
			if (dataSource != null) {
				dataSource.setTotalCount(this.totalEntries);
				// Zero total or an empty data source shows the no-data text and stops paging.
				// Otherwise paging continues only while fewer items are loaded than the total.
				// Example: total 45 with 20 loaded keeps load-more clickable, offering to see more in
				// the second text colour. At 45 of 45, it stops.
				if (this.totalEntries == 0 || dataSource.getItemCount() == 0) {
					emptyMessage = context.getString(R.string.no_data_text);

					if (listDelegate != null) {
						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);
					}
					hasMore = false;
				} else {

					if (dataSource.getItemCount() == totalEntries) {
						emptyMessage = context
								.getString(R.string.no_more_data_text);
						hasMore = false;
					} else {
						emptyMessage = context
								.getString(R.string.see_more_text);
						hasMore = true;
						textColor = "#00568d";
					}

				}
			}
			// Runs only on the success path, after the data source and labels are updated.
			if (pager != null)
				this.pager.onRetry();
			if (this.delegate != null) {

				// Here the delegate receives null; on a 200/201 response `onRequestFinished`
				// already passed it the real request.
				delegate.onRequestFinished(null);
			}
			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
				if (!this.paged) {
					if (listDelegate.getFooterSwitcher() != null) {
						listDelegate.getFooterSwitcher().showPrevious();
					}

				}
				if (listDelegate.getSeeMoreButton() != null) {

					Button btn = listDelegate.getSeeMoreButton();

					// The whole label is coloured with `textColor`, which becomes the second
					// colour once more pages exist and is not reset afterwards.
					String string = emptyMessage;
					Spannable spanText = new SpannableString(string);
					spanText.setSpan(new ForegroundColorSpan(Color
							.parseColor(textColor)), 0, string.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					btn.setText(spanText);

					// The button can be tapped only while `hasMore` is true, that is, when loaded
					// items differ from the total.
					listDelegate.getSeeMoreButton().setClickable(hasMore);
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
		// `error` is assumed to be an `Exception`; -1 marks a transport failure. It is kept in
		// `lastFailure` for `onPostExecute`'s text checks, then `delegate` and `fallbackDelegate`
		// are told in that order.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		this.lastFailure = error;
		result = status;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, urlRequest);
		}
		if (fallbackDelegate != null) {
			fallbackDelegate.onRequestFailed(error, urlRequest);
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
		// A null body records neither `result` nor items, so `onPostExecute` takes the success
		// path.
		JSONObject responseContent = (JSONObject) response.getBody();
		if (responseContent != null) {
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				try {
					// A top-level "error" takes precedence over "errors.error". The delegate
					// receives an exception holding the message.
					if (!responseContent.isNull("error")) {
						errorMessage = responseContent.getString("error");
						if (this.delegate != null)
							this.delegate.onRequestFailed(new Exception(errorMessage),
									urlRequest);
						errorReporter.sendDebugReport(errorMessage);
					}

					else if (!responseContent.isNull("errors")) {
						errorMessage = responseContent.getJSONObject("errors")
								.getString("error");
						if (this.delegate != null)
							this.delegate.onRequestFailed(new Exception(errorMessage),
									urlRequest);
						errorReporter.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				// Recorded even when neither "error" nor "errors" is present, giving a status with
				// a null message that still routes `onPostExecute` into its error branch.
				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorMessage;
				result = status;
			} else {
				// Parsing happens here, but the data source and views are updated later, in
				// `onPostExecute`.
				this.sharedItems = this.parseShared(responseContent);
				if (this.delegate != null)
					this.delegate.onRequestFinished(urlRequest);
			}
		}

	}
}

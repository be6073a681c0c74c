/*
 * Runs a search request in the background and loads the parsed page into a list. A "messageSearch"
 * type yields Message2 items, and any other type yields UserProfile items. onPreExecute checks
 * connectivity: with a network it disables the see-more button and flips the footer switcher, and
 * without one it shows the offline view and cancels. doInBackground sends a cacheable GET tagged
 * with the search type unless AppConstants.isRefreshing is set. The request callbacks fill
 * results, totalEntries or error, and onPostExecute turns them into added items, a footer label, a
 * colour and the button's clickable state.
 */
package com.tibco.tibbr.android.request2;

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
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.AppConstants;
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

public class SearchLoadTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	private Context context;
	/**
	 * Set by the constructor; the public delegate below is only set from outside, and both receive
	 * failures.
	 */
	public IRequestDelegate requestDelegate;
	public IRequestDelegate delegate;
	private IDataSource dataSource;
	private IListDelegate listDelegate;
	private Retryable footerHandler;
	private int requestLimit;
	private StatusInfo error = null;
	/**
	 * Kept so onPostExecute can match network-failure texts in its string form.
	 */
	Object failure = null;
	private String url = null;
	/**
	 * Stays -1 until a successful body is parsed, and is passed to the data source as is.
	 */
	private int totalEntries = -1;
	/**
	 * Rendered as a second line under footerText; it is not coloured by the span.
	 */
	private String footerSuffix = "";
	private String footerText = "";
	private boolean hasMore = false;
	/**
	 * Default footer colour; replaced with #00568d only when more results remain, and not reset
	 * within this task.
	 */
	private String footerColor = "#313131";
	private ArrayList<?> results;
	/**
	 * "messageSearch", compared ignoring case, selects message parsing and message labels; any
	 * other value is treated as a user search.
	 */
	String searchType = null;
	public boolean cacheEnabled;
	private TibbrUtils errorLogger;

	public SearchLoadTask(final Context context, IDataSource dataSource, IListDelegate listDelegate, IRequestDelegate requestDelegate, Retryable footerHandler) {
		this.context = context;
		this.dataSource = dataSource;
		this.listDelegate = listDelegate;
		this.requestDelegate = requestDelegate;
		this.footerHandler = footerHandler;
		errorLogger = new TibbrUtils(this.context);
	}

	/**
	 * Parse the response for the various messages and create appropriate Message2 models
	 * 
	 * @param jobject
	 *            Response params
	 * @return return list of found messages.
	 */

	private ArrayList<Message2> parseSearchResults(JSONObject jobject) {
		ArrayList<Message2> messages = new ArrayList<Message2>();
		try {
			// The count is stored before the items are read, so if "items" is missing or an item
			// fails to parse, the count survives and the list keeps the items parsed so far.
			totalEntries = jobject.getInt("total_entries");
			JSONArray jsonArray = jobject.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); ++i) {
				Message2 messgeItem = null;
				messgeItem = new Message2(jsonArray.getJSONObject(i), context);
				messages.add(messgeItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Parse the response for the found users and create UserProfile models
	 * 
	 * @param jobject
	 *            Response params
	 * @return return list of found users.
	 */
	private ArrayList<UserProfile> parseMessages(JSONObject jobject) {
		ArrayList<UserProfile> users = new ArrayList<UserProfile>();
		try {
			// Same pattern as the message parser: count first, then one UserProfile per array
			// entry.
			totalEntries = jobject.getInt("total_entries");
			JSONArray jsonArray = jobject.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); ++i) {
				UserProfile userItem = new UserProfile(jsonArray.getJSONObject(i));
				users.add(userItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Method for calling request
	 * 
	 * @param params
	 *            the request URL and the search type
	 * @return always null
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			error = null;
			url = (String) params[0];
			// The callbacks and onPostExecute call equalsIgnoreCase on this, so the second
			// argument must be a non-null String.
			searchType = (String) params[1];
			// While refreshing, no request is sent; onPostExecute is guarded the same way, so the
			// list is left untouched.
			if (AppConstants.isRefreshing) {} else {

				ResponseParser responseParser = new ResponseParser();
				UrlRequest req = new UrlRequest(url, this, context);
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
					req.resultText = searchType;
					req.cacheable = true;
					req.execute();

				} catch (Exception e) {
					Logger.getLogger(SearchLoadTask.class.getName()).log(Level.SEVERE, null, e);
				}
			}

		} catch (Exception e) {
			Logger.getLogger(SearchLoadTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Method for setting request status if network is available or not
	 * 
	 * @param void
	 * @return void
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		/**
		 * Checking whether the network is available, if available code will run further otherwise it will show network not available
		 * view
		 */
		if (activeNetwork != null) {
			// The button stays unclickable until onPostExecute sets it from hasMore; showNext here
			// is paired with showPrevious there.
			if (listDelegate != null) {
				if (listDelegate.getSeeMoreButton() != null)
					listDelegate.getSeeMoreButton().setClickable(false);
				if (listDelegate.getFooterSwitcher() != null)
					listDelegate.getFooterSwitcher().showNext();
			}
		} else {
			// Offline: shows the custom message container in place of the empty view, then cancels
			// the task.
			listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE); // network not available view for list
			listDelegate.getListView().getEmptyView().setVisibility(View.GONE); // no contents available view for list
			cancel(true);
		}
	}

	/**
	 * Method for setting request limit
	 * 
	 * @param requestLimit
	 *            for request for setting number of results
	 */
	@Override
	public final void setStatus(int requestLimit) {
		this.requestLimit = requestLimit;
	}

	/**
	 * Method for setting result after receiving it for searched result UI
	 * 
	 * @param result
	 * @return void
	 */
	@Override
	protected final void onPostExecute(final Object result) {
		if (AppConstants.isRefreshing) {} else {

			if (error != null) {
				if (error.message != null) {
					if (!error.message.contains("No peer certificate"))
						Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();

					// For timeouts, an unreachable network or an unknown host, the list and its
					// empty view are hidden while the see-more button is shown.
					if ((failure != null && (failure.toString().contains("Connection timed out")
							|| failure.toString().contains("Network unreachable")
							|| failure.toString().contains("The operation timed out") || failure.toString().contains(
							"UnknownHostException")))) {
						listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
					}
				}

			} else {

				// Items are appended only for a non-empty page; both branches add the same list.
				if (results != null && results.size() > 0) {
					if (dataSource != null) {
						if (searchType.equalsIgnoreCase("messageSearch")) {
							dataSource.addItems(results);
						} else {
							dataSource.addItems(results);
						}
					}

				}
				if (dataSource != null) {

					dataSource.setTotalCount(totalEntries);
					// Example: totalEntries 45 with 20 items held gives "see more", blue and
					// clickable; 45 of 45 gives the "no more" text; 0 gives the "no messages" or
					// "no result" text and hides the empty view, leaving the footer to carry the
					// message.
					if (totalEntries == 0 || dataSource.getItemCount() == 0) {
						if (searchType.equalsIgnoreCase("messageSearch"))
							footerText = context.getString(R.string.no_messages_text);
						else
							footerText = context.getString(R.string.no_result_text);

						if (listDelegate != null)
							listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
						hasMore = false;
					} else {
						if (dataSource.getItemCount() == totalEntries) {
							if (searchType.equalsIgnoreCase("messageSearch"))
								footerText = context.getString(R.string.no_more_messages_text);
							else
								footerText = context.getString(R.string.no_more_result_text);
							hasMore = false;
						} else {
							footerText = context.getString(R.string.see_more_text);
							hasMore = true;
							footerColor = "#00568d";
						}
					}
				}
				// Called on every completion that reaches this branch, after the footer state is
				// computed.
				if (footerHandler != null) {
					footerHandler.onRetry();
				}

				// Any exception stops the remaining view updates without a report.
				try {
					if (listDelegate != null) {
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
						listDelegate.getListView().setVisibility(View.VISIBLE);
						if (listDelegate.getFooterSwitcher() != null)
							listDelegate.getFooterSwitcher().showPrevious();
						if (listDelegate.getSeeMoreButton() != null) {
							String text = footerText + "\n" + footerSuffix;

							// get the Button from layout.
							Button aButton = listDelegate.getSeeMoreButton();

							// create the Spannable object.
							Spannable spannable = new SpannableString(text);

							// change the color of part of the text.
							String color = footerColor;
							// The span covers only footerText, from 0 to its length, so the suffix
							// after the newline keeps the button's default colour.
							spannable.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, footerText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							aButton.setText(spannable);
							boolean value = hasMore;
							listDelegate.getSeeMoreButton().setClickable(value);
						}
					}
				} catch (Exception c) {}
			}
		}

	}

	/**
	 * Does no view work; the offline view was already set in onPreExecute.
	 */
	@Override
	protected final void onCancelled() {

	}

	/**
	 * Method for information message after request failed
	 * 
	 * @param failure
	 *            failure for information message
	 * @param request
	 * @return void
	 */
	@Override
	public void onRequestFailed(Object failure, IURLRequest request) {
		// -1 marks a failure with no HTTP status; both delegates are then notified.
		StatusInfo responseStatus = new StatusInfo();
		responseStatus.statusCode = -1;
		responseStatus.message = ((Exception) failure).getLocalizedMessage();
		this.failure = failure;
		error = responseStatus;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(failure, request);
		}
		if (this.requestDelegate != null) {
			this.requestDelegate.onRequestFailed(failure, request);
		}

		errorLogger.sendDebugReport(failure.toString());

	}

	/**
	 * Method for parsing the result after request finished
	 * 
	 * @param request
	 * @return void
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse httpResponse = request.getResponse();
		JSONObject result = (JSONObject) httpResponse.getBody();
		// A null body sets neither results nor error, so onPostExecute builds the footer from the
		// items already held.
		if (result == null) {
			return;
		}
		if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 201) {
			if (searchType.equalsIgnoreCase("messageSearch")) {
				ArrayList<Message2> messages = new ArrayList<Message2>();
				messages = parseSearchResults(result);
				results = messages;
			} else {
				ArrayList<UserProfile> users = new ArrayList<UserProfile>();
				users = parseMessages(result);
				results = users;
			}
		} else {
			String message = null;
			try {
				// The text comes from "error" or "errors"."error"; delegate gets the raw String,
				// while requestDelegate gets it wrapped in an Exception only when a message was
				// found.
				if (!result.isNull("error")) {
					message = result.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(message, request);
					}

					errorLogger.sendDebugReport(message);
				} else if (!result.isNull("errors")) {
					JSONObject errors = result.getJSONObject("errors");
					message = errors.getString("error");
					if (this.delegate != null) {
						this.delegate.onRequestFailed(message, request);
					}

					errorLogger.sendDebugReport(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (message != null && this.requestDelegate != null) {
				this.requestDelegate.onRequestFailed(new Exception(message), request);
			}
			// A non-null error with a null message makes onPostExecute show no toast and skip the
			// footer update.
			StatusInfo responseStatus = new StatusInfo();
			responseStatus.statusCode = httpResponse.getStatusCode();
			responseStatus.message = message;
			error = responseStatus;

		}
	}
}

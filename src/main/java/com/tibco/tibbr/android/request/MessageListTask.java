/*
 * Loads one page of search results for a list screen and updates the list, footer and see-more
 * button. Results are parsed as messages when the search type is messageSearch and as user
 * profiles otherwise. While the global AppConstants.isRefreshing flag is set, doInBackground sends
 * nothing and onPostExecute does nothing. Otherwise onPreExecute cancels when there is no network
 * and shows a loading footer, doInBackground issues a GET with this task as callback, the
 * callbacks store results, totalEntries or error, and onPostExecute applies them.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

public class MessageListTask extends
		AsyncTaskBase<Object, Integer, Object> implements
		IRequestModel {

	private Context context;

	private StatusInfo error = null;
	Object lastError = null;

	/**
	 * Set only through the constructor; it receives transport failures alongside requestDelegate.
	 */
	private IRequestDelegate fallbackDelegate;
	private IDataSource dataSource;
	private String query = null;
	private IListDelegate listDelegate;

	private TibbrUtils errorReporter;
	public boolean useCache;
	/**
	 * Public and not set by the constructor, so callers assign it. It receives transport failures
	 * and the error text of failed HTTP responses.
	 */
	public IRequestDelegate requestDelegate;
	private int requestMode;

	/**
	 * Holds Message2 or UserProfile objects depending on searchType, and stays null until a 200 or
	 * 201 response is parsed.
	 */
	private ArrayList<?> results;
	private int totalEntries = -1;
	/**
	 * Appended after a newline below footerText and left outside the colour span.
	 */
	private String footer = "";
	private String footerText = "";
	private boolean hasMore = false;
	private String footerColor = "#313131";

	private Retryable refreshListener;
	/**
	 * params[1] must supply this as a non-null String, because later code calls equalsIgnoreCase
	 * on it to compare with messageSearch.
	 */
	String searchType = null;

	public MessageListTask(Context context, IDataSource dataSource,
			IListDelegate listDelegate, IRequestDelegate fallbackDelegate,
			Retryable refreshListener) {
		this.context = context;
		this.dataSource = dataSource;
		this.listDelegate = listDelegate;
		this.errorReporter = new TibbrUtils(this.context);
		this.refreshListener = refreshListener;
		this.fallbackDelegate = fallbackDelegate;

	}

	/**
	 * Like parseGroups, records totalEntries first. A JSONException is printed and the items
	 * parsed so far are returned.
	 */
	private ArrayList<Message2> parseMessages(JSONObject json) {
		ArrayList<Message2> messages = new ArrayList<Message2>();
		try {
			totalEntries = json.getInt("total_entries");
			JSONArray result = json.getJSONArray("items");
			for (int i = 0; i < result.length(); i++) {
				Message2 message = new Message2(result.getJSONObject(i),
						context);
				messages.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}
	private ArrayList<UserProfile> parseGroups(JSONObject json) {
		ArrayList<UserProfile> groups = new ArrayList<UserProfile>();
		try {
			totalEntries = json.getInt("total_entries");
			JSONArray result = json.getJSONArray("items");
			for (int i = 0; i < result.length(); i++) {
				UserProfile message = new UserProfile(result.getJSONObject(i));
				groups.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {
			error = null;
			query = (String) params[0];
			searchType = (String) params[1];
			// With the global refresh flag set no request is made, so neither callback runs and
			// onPostExecute also skips all of its work.
			if (!AppConstants.isRefreshing) {
				ResponseParser mCustomResponse = new ResponseParser();
				UrlRequest urlRequest = new UrlRequest(query, this, context);
				if (AppSettings.isValidateSslCert()) {
					urlRequest.keepAlive = useCache;
				} else {
					urlRequest.keepAlive = true;
				}
				try {
					urlRequest.headers = TibbrUtils.getDefaultHeaders();
					urlRequest.method = "GET";
					urlRequest.response = mCustomResponse;
					// The search type travels with the request as its resultText.
					urlRequest.resultText = searchType;
					urlRequest.cacheable = true;
					urlRequest.execute();
				} catch (Exception e1) {
					Logger.getLogger(MessageListTask.class.getName()).log(
							Level.SEVERE, null, e1);
				}
			}

		} catch (Exception e) {
			Logger.getLogger(MessageListTask.class.getName()).log(Level.SEVERE,
					null, e);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr.getActiveNetworkInfo() == null) {
			// With no network, the message container is shown and the empty view hidden before
			// cancelling. This path requires a non-null listDelegate.
			listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
			listDelegate.getListView().getEmptyView()
					.setVisibility(View.GONE);
			cancel(true);
		} else {
			if (listDelegate != null) {
				if (listDelegate.getSeeMoreButton() != null) {
					listDelegate.getSeeMoreButton().setClickable(false);
				}

				if (listDelegate.getFooterSwitcher() != null) {
					// Switched back by showPrevious in the success branch of onPostExecute.
					listDelegate.getFooterSwitcher().showNext();
				}

			}
		}
	}

	@Override
	public final void setStatus(int requestMode) {
		this.requestMode = requestMode;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		if (!AppConstants.isRefreshing) {
			SpannableString footerStyledString = null;
			if (error != null) {
				if (error.message != null) {
					// Any message except one mentioning No peer certificate is shown as a short
					// toast.
					if (!error.message.contains("No peer certificate")) {
						Toast.makeText(context, error.message,
								Toast.LENGTH_SHORT).show();
					}
					// For timeouts, unreachable networks and unknown hosts, the list and its empty
					// view are hidden and the see-more button is made visible.
					if (lastError != null
							&& (lastError.toString().contains(
									"Connection timed out")
									|| lastError.toString().contains(
											"Network unreachable")
									|| lastError.toString().contains(
											"The operation timed out") || lastError
									.toString().contains("UnknownHostException"))) {
						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getSeeMoreButton()
								.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (results != null && results.size() > 0
						&& dataSource != null) {

					if (searchType.equalsIgnoreCase("messageSearch"))
						dataSource.addItems(results);
					else
						dataSource.addItems(results);

				}
				if (dataSource != null) {
					dataSource.setTotalCount(totalEntries);
					// For example, 20 of 20 loaded gives the no-more text, with message-specific
					// wording for messageSearch. 5 of 20 gives the see-more text in the highlight
					// colour with hasMore set true.
					if (totalEntries != 0
							&& dataSource.getItemCount() != 0) {
						if (dataSource.getItemCount() == totalEntries) {
							if (searchType.equalsIgnoreCase("messageSearch"))
								footerText = context
										.getString(R.string.no_more_messages_text);
							else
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
						// A total of 0 or an empty data source selects the no-messages or
						// no-result text and hides the empty view.
						if (searchType.equalsIgnoreCase("messageSearch"))
							footerText = context
									.getString(R.string.no_messages_text);
						else
							footerText = context
									.getString(R.string.no_result_text);
						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);
						hasMore = false;
					}
				}
				if (refreshListener != null) {
					refreshListener.onRetry();
				}

				try {
					if (listDelegate != null) {

						listDelegate.getCustomMessageContainer().setVisibility(
								View.GONE);
						listDelegate.getListView().setVisibility(View.VISIBLE);

						if (listDelegate.getFooterSwitcher() != null) {
							listDelegate.getFooterSwitcher().showPrevious();
						}

						if (listDelegate.getSeeMoreButton() != null) {

							// The span runs from 0 to footerText.length(), so only the first line
							// is coloured. With footer empty, the button shows footerText followed
							// by a newline.
							footerStyledString = new SpannableString(footerText
									+ "\n" + footer);
							footerStyledString.setSpan(
									new ForegroundColorSpan(Color
											.parseColor(footerColor)), 0,
									footerText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							listDelegate.getSeeMoreButton().setText(
									footerStyledString);
							listDelegate.getSeeMoreButton().setClickable(hasMore);
						}
					}
				} catch (Exception e) {

				}
			}

		}
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest aRequest) {
		// Status code -1 marks a transport failure, and the error must be an Exception for the
		// cast. requestDelegate is told first, then fallbackDelegate, then the debug reporter.
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		lastError = error;

		this.error = status;
		if (requestDelegate != null) {
			requestDelegate.onRequestFailed(error, aRequest);
		}
		if (fallbackDelegate != null) {
			fallbackDelegate.onRequestFailed(error, aRequest);
		}

		this.errorReporter.sendDebugReport(error.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest aRequest) {
		IResponse requestResponse = aRequest.getResponse();
		// A null body leaves results and error untouched.
		JSONObject json = (JSONObject) requestResponse.getBody();
		if (json != null) {
			if (requestResponse.getStatusCode() == 200
					|| requestResponse.getStatusCode() == 201) {
				// searchType picks the parser: messageSearch yields Message2 items, and any other
				// value yields UserProfile items.
				if (searchType.equalsIgnoreCase("messageSearch"))
					this.results = parseMessages(json);
				else
					this.results = parseGroups(json);
			} else {
				String errorMessage = null;
				try {
					// The error text, taken from error or else from errors.error, is passed to
					// requestDelegate as a String rather than an exception, then reported.
					if (!json.isNull("error")) {
						errorMessage = json.getString("error");
						if (requestDelegate != null) {
							requestDelegate.onRequestFailed(errorMessage,
									aRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					} else if (!json.isNull("errors")) {
						errorMessage = json.getJSONObject("errors").getString(
								"error");
						if (requestDelegate != null) {
							requestDelegate.onRequestFailed(errorMessage,
									aRequest);
						}
						errorReporter.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				// The HTTP status code and the message, possibly null, become error, which sends
				// onPostExecute down its failure branch.
				StatusInfo status = new StatusInfo();
				status.statusCode = requestResponse.getStatusCode();
				status.message = errorMessage;
				error = status;
			}
		}
	}
}

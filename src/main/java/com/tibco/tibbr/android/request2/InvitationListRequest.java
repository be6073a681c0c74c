/*
 * Fetches notifications or pending invitations with a GET, merges the parsed entries into a list
 * adapter and drives the surrounding list UI. onPreExecute cancels the task when offline;
 * otherwise it disables the see-more button and hides the list or flips the footer switcher.
 * sendRequest executes a UrlRequest that carries the action field, with this object as its
 * callback model. On a successful JSON response, onRequestFinished fills the shared items list,
 * using the invitation parsers for the notification action and the notification parser for any
 * other action; on failure it records a StatusInfo in error. onPostExecute then either shows error
 * text and restores the button, or adds the items to the data source, notifies requestDelegate and
 * restyles the see-more button.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.NotificationListAdapter;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.feed.Notification2;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationListRequest extends AsyncTaskBase implements IRequestModel {

	private Context context;
	private IDataSource dataSource;

	/**
	 * Package-visible. When its text mentions a timeout, an unreachable network or an unknown
	 * host, onPostExecute hides the list and its empty view and shows the see-more button.
	 */
	Object failure = null;

	public boolean secureRequest;

	/**
	 * Passed to dataSource.setTotalCount after a successful run; nothing in this class changes it
	 * from -1.
	 */
	private int pageIndex = -1;

	/**
	 * Created in onRequestFinished, filled by the parse helpers and handed to dataSource.addItems
	 * in onPostExecute; it stays null until a successful response arrives.
	 */
	private ArrayList<Notification2> items;
	private StatusInfo error = null;
	private String url = null;
	private IListDelegate listDelegate;

	private IURLRequest request;
	private TibbrUtils storage;

	/**
	 * title and subtitle make up the two-line see-more label, and only the title's characters are
	 * colored with textColor.
	 */
	private String subtitle = "";
	private String title = "";
	private boolean buttonClickable = true;
	private String textColor = "#313131";
	String message = null;
	private Retryable loadingListener;
	/**
	 * Public, so the caller sets it. On success it receives onRequestFinished with the stored
	 * request; on a transport failure it receives onRequestFailed, alongside delegate.
	 */
	public IRequestDelegate requestDelegate;
	
	/**
	 * Read once from listDelegate.isRefreshing() in the constructor. True selects the path that
	 * hides and shows the list view; false selects the footer-switcher path.
	 */
	private boolean useListView = false;
	private int responseCode;
	/**
	 * Holds the latest error text from the server or the transport; a later server error without
	 * either error key keeps the previous value.
	 */
	private String errorMessage = null;
	/**
	 * Sent as the request params in sendRequest.
	 */
	public List<org.apache.http.NameValuePair> body;
	/** Request tag: onRequestFinished treats com.tibco.tibbr.android.NOTIFICATION_ACTION specially. */
	public String action = "";
	/**
	 * When true, onPostExecute clears the data source before applying either outcome.
	 */
	public boolean forceRefresh = false;
	private IRequestDelegate delegate;

	/**
	 * The adapter passed here is later cast back to NotificationListAdapter in parseNotifications,
	 * where its sinceId is updated.
	 */
	public InvitationListRequest(Context context, NotificationListAdapter dataSource, IListDelegate listDelegate2, IRequestDelegate self2,
			Retryable listener) {

		this.context = context;
		this.storage = new TibbrUtils(context);
		this.dataSource = dataSource;
		listDelegate = listDelegate2;
		loadingListener = listener;
		delegate = self2;
		
		if (listDelegate != null)
			useListView = listDelegate.isRefreshing();
	}

	/**
	 * Turns each element's nested "community" object into a Notification2 of the given type and
	 * appends it to items, which the caller must have created first. A JSON error stops the loop
	 * but keeps the entries already added.
	 */
	private ArrayList<Notification2> parseNotification2s(JSONArray invitations, String type) {
		ArrayList<Notification2> communityInvitations = new ArrayList<Notification2>();

		try {

			for (int i = 0; i < invitations.length(); i++) {
				JSONObject invitation = null;
				invitation = invitations.getJSONObject(i).getJSONObject("community");
				Notification2 notification = new Notification2(context, invitation, type);
				items.add(notification);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return communityInvitations;

	}

	/**
	 * Builds one Notification2 per element of "notifications" and caches each raw object under
	 * .notification, named from the adapter's current count and the index. For example, with 20
	 * items loaded, the fourth entry becomes page20_3. Each element's id is written to the
	 * adapter's sinceId in turn, so it ends on the last entry's id.
	 */
	private ArrayList<Notification2> parseNotifications(JSONObject responseJSONObject) {
		ArrayList<Notification2> notificationsList = null;
		notificationsList = new ArrayList<Notification2>();

		try {

			JSONArray array = responseJSONObject.getJSONArray("notifications");
			for (int i = 0; i < array.length(); i++) {

				Notification2 notification = new Notification2(context, array.getJSONObject(i), null);
				notificationsList.add(notification);

				JSONObject obj = array.getJSONObject(i);
				TibbrUtils.cacheResponse(obj, AppConstants.cacheDirectory + "/.notification", "page" + dataSource.getItemCount() + 
						"_" + i);
				NotificationListAdapter notificationAdapter = (NotificationListAdapter) dataSource;
				notificationAdapter.sinceId = array.getJSONObject(i).getString("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return notificationsList;

	}

	/**
	 * Reads the "items" array of a grouped invitation object and appends one Notification2 per
	 * element, tagged with name, to items.
	 */
	private ArrayList<Notification2> parseItems(JSONObject invReqObjs, String name) {

		ArrayList<Notification2> communityInvitations = new ArrayList<Notification2>();
		JSONArray subInvitations = null;

		try {

			subInvitations = invReqObjs.getJSONArray("items");

			for (int i = 0; i < subInvitations.length(); i++) {
				Notification2 notification = new Notification2(context, subInvitations.getJSONObject(i), name);
				items.add(notification);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return communityInvitations;

	}

	@Override
	protected final Object doInBackground(Object[] parameters) {

		return sendRequest(parameters);
	}

	private Void sendRequest(Object... parameters) {

		try {

			error = null;

			// The first parameter must be the URL String; anything else throws, the outer catch
			// logs it, and no request is sent.
			url = (String) parameters[0];

			ResponseParser responseParser = new ResponseParser();
			/**
			 * Initialize the HTTP URL request with desired parameters
			 */
			com.tibco.tibbr.http.UrlRequest request = new com.tibco.tibbr.http.UrlRequest(url, this, context);

			// The caller's secureRequest sets keep-alive only while SSL certificate validation is
			// on; otherwise keep-alive is forced to true.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = secureRequest;
			} else {
				request.keepAlive = true;
			}

			try {

				request.params = body;
				// The action travels with the request, and onRequestFinished compares the
				// request's tag with the notification action to choose its parser.
				request.resultText = action;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = responseParser;
				request.cacheable = false;
				
				/** Executes the request */
				request.execute();

			} catch (Exception e) {
				Logger.getLogger(InvitationListRequest.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(InvitationListRequest.class.getName()).log(Level.SEVERE, null, e);
		}

		return null;
	}

	@Override
	protected final void onPreExecute() {

		super.onPreExecute();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() == null) {

			// When offline, the task is cancelled without touching the list UI or calling any
			// delegate.
			cancel(true);

		} else {

			if (listDelegate != null) {
				
				// Disable the button so that it cannot be clicked multiple
				// times while the request is in progress. When the request
				// is completed the clicked state of the button is restored.
				listDelegate.getSeeMoreButton().setClickable(false);

				if (useListView) {
					/**
					 * ListView is used here so hide it before fetching data
					 * from webservice if resultset count is 0
					 */
					if (dataSource.getItemCount() == 0) {
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					}
				} else {

					/**
					 * Hide the flipper if resultset count is 0 and
					 * switch to its next view
					 */
					if (dataSource.getItemCount() == 0)
						listDelegate.getFooterSwitcher().setVisibility(View.GONE);
					// showNext runs even when the switcher was just hidden; onPostExecute reverses
					// it with showPrevious on both the success path and the error path.
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}
	}

	@Override
	public final void setStatus(int responseCode) {
		this.responseCode = responseCode;
	}

	@Override
	protected final void onPostExecute(Object result) {

		// Clearing happens before the outcome is checked, so a failed forced refresh still empties
		// the list.
		if (forceRefresh)
			dataSource.clearItems();

		if (error != null) {

			// A null message is replaced by the generic error text, so the block below runs
			// whenever error is set.
			if (error.message == null)
				error.message = context.getResources().getString(R.string.something_went_wrong_error_text);

			if (error.message != null) {

				// HTTP 500 and 503, taken from responseCode as stored by setStatus, get the
				// service-unavailable text instead of the raw message.
				if (responseCode == 500 || responseCode == 503) {
					String message = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} else {
					if (!(error.message.contains("No peer certificate")))
						Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
				}

				
				if(failure != null ){
					if(failure.toString().contains("Connection timed out")||failure.toString().contains("Network unreachable")
							|| failure.toString().contains("The operation timed out")|| failure.toString().contains("UnknownHostException")){
						listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
					}
				}
				
				
				/** Hide the list and show the error message */
				if (listDelegate != null) {

					// Certificate errors leave the list as it is. Other errors hide the list and
					// show the custom message container with either the service-unavailable text
					// or the generic text.
					if (error != null && !(error.message.contains("No peer certificate"))) {
						listDelegate.getListView().setVisibility(View.GONE);
						TextView customMessageTextView = (TextView) listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);
						if (responseCode == 500 || responseCode == 503)
							customMessageTextView.setText(context.getResources().getString(
									R.string.tibbr_server_service_unavailable_error_message));
						else
							customMessageTextView.setText(context.getResources().getString(R.string.something_went_wrong_error_text));

						listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
					}

					if (!useListView)
						listDelegate.getFooterSwitcher().showPrevious();

					/**
					 * This takes care of restoring the button, if the user's
					 * request is unsuccessful.
					 */
					listDelegate.getSeeMoreButton().setClickable(true);
				}

			}

		} else {

			// Items are added only when at least one entry was parsed.
			if (items != null && items.size() > 0 && dataSource != null) {
				dataSource.addItems(items);
			}

			// request is stored only on the notification-action path, so only that path reaches
			// requestDelegate here.
			if (request != null) {
				requestDelegate.onRequestFinished(request);
			}

			if (dataSource != null)

				dataSource.setTotalCount(pageIndex);

			if (loadingListener != null) {
				loadingListener.onRetry();
			}

			if (listDelegate != null) {

				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
				if (dataSource != null && dataSource.getItemCount() > 0)
					listDelegate.getFooterSwitcher().setVisibility(View.VISIBLE);
				if (!useListView)
					listDelegate.getFooterSwitcher().showPrevious();

				/** Update View button */
				if (listDelegate.getSeeMoreButton() != null) {
					// With the default empty title, the colored span covers zero characters and
					// the label is a newline followed by the subtitle.
					String visibleChunk = title + "\n" + subtitle;
					String styleInfo = textColor;
					SpannableString styledText = new SpannableString(visibleChunk);
					styledText.setSpan(new ForegroundColorSpan(Color.parseColor(styleInfo)), 0, title.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					listDelegate.getSeeMoreButton().setText(styledText);
					// buttonClickable defaults to true, so after a successful run the button
					// is clickable again unless the flag was cleared.
					listDelegate.getSeeMoreButton().setClickable(buttonClickable);
				}

			} 
		}
	}

	/**
	 * Called when an HTTP request fails
	 * 
	 * @param error
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		try {

			StatusInfo statusInfo = new StatusInfo();
			statusInfo.statusCode = -1;
			// A non-Exception error throws ClassCastException here; the empty catch swallows it,
			// this.error stays unchanged and no delegate is told.
			statusInfo.message = ((Exception) error).getLocalizedMessage();
			this.error = statusInfo;
			errorMessage = this.error.message;

			// Forward the event to any listener
			if (requestDelegate != null) {
				// Both delegates, when set, receive the same failure.
				requestDelegate.onRequestFailed(error, request);
			}

			if(delegate != null){
				delegate.onRequestFailed(error, request);
			}
			storage.sendDebugReport(error.toString());

		} catch (Exception e) {
		}
	}

	/**
	 * Called when an HTTP request completes
	 * 
	 * @param request
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		// Stays empty when there is no request, so the comparison below falls through to the
		// notification parser.
		String urlRequestTag = "";
		IResponse responseObject = request.getResponse();

		Object response = responseObject.getBody();
		JSONObject responseJSONObject = (JSONObject) response;
		// A null body records nothing, so onPostExecute takes the success path with items
		// unchanged.
		if (responseJSONObject != null) {
			/** No error occurred */
			if (responseObject.getStatusCode() == HttpURLConnection.HTTP_OK || responseObject.getStatusCode() == HttpURLConnection.HTTP_CREATED) {

				if (request != null) {
					urlRequestTag = request.getRequestTag();
				}

				// The tag is compared ignoring case.
				if (urlRequestTag.equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")) {

					this.request = request;

					// items is replaced here so the helpers append to a fresh list. Each of the
					// four sections is parsed in its own try, so a failure in one section does not
					// stop the others.
					items = new ArrayList<Notification2>();

					// Community Invitations
					if (!responseJSONObject.isNull("community_invitations")) {

						try {
							// community_invitations is a bare array of wrappers around a community
							// object, while the other three sections hold an "items" array.
							parseNotification2s(responseJSONObject.getJSONArray("community_invitations"), "user_community_invitations");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Subject Invitations
					if (!responseJSONObject.isNull("subject_invitations")) {

						try {
							parseItems(responseJSONObject.getJSONObject("subject_invitations"), "subject_invitations");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Subscription Requests
					if (!responseJSONObject.isNull("subscription_requests")) {

						try {
							parseItems(responseJSONObject.getJSONObject("subscription_requests"), "subscription_requests");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Follower Requests
					if (!responseJSONObject.isNull("follower_requests")) {

						try {
							parseItems(responseJSONObject.getJSONObject("follower_requests"), "follower_requests");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {

					// Any other tag is treated as a plain notifications page.
					items = parseNotifications(responseJSONObject);

				}

			} else {

				/**
				 * Looks like something went wrong, populate the error Object
				 * with error information (if any is provided by client tibbr)
				 */
				try {

					// Error text comes from "error" or, failing that, from "errors" -> "error";
					// each one found is also sent as a debug report.
					if (responseJSONObject != null && !responseJSONObject.isNull("error")) {
						errorMessage = responseJSONObject.getString("error");
						storage.sendDebugReport(errorMessage);
					} else if (!responseJSONObject.isNull("errors")) {

						JSONObject errorObject = responseJSONObject.getJSONObject("errors");
						errorMessage = errorObject.getString("error");
						storage.sendDebugReport(errorMessage);

					}

					StatusInfo statusInfo = new StatusInfo();
					// Both branches store -1 rather than the HTTP status, so the 500/503 check in
					// onPostExecute depends on responseCode from setStatus.
					statusInfo.statusCode = -1;
					statusInfo.message = errorMessage;
					error = statusInfo;
				} catch (Exception e) {
					// Even when the error body cannot be read, error is set so onPostExecute shows
					// the error UI.
					StatusInfo statusInfo = new StatusInfo();
					statusInfo.statusCode = -1;
					statusInfo.message = errorMessage;
					error = statusInfo;
				}

			}

		}
	}

}

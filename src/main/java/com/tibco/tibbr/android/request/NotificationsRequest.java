package com.tibco.tibbr.android.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.CommunityNotificationAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Community;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the communities with unread notifications from the URL passed to
 * its execute method and adds them to the adapter.
 */
public class NotificationsRequest extends AsyncTaskBase implements
		IRequestModel {

	/**
	 * Context of activity using this context object.
	 */
	private Context context;

	/**
	 * Communities with unread notifications.
	 */
	private ArrayList<Community> notifications;

	/**
	 * Represents the error description.
	 */
	private StatusInfo error = null;

	/**
	 * Value set through setPage.
	 */
	private int page;

	/**
	 * URL of the request.
	 */
	private String url = null;

	/**
	 * Failure checked for network errors.
	 */
	Object failure = null;

	/**
	 * Total count of entries, negative if unknown.
	 */
	private int totalCount = -1;

	/**
	 * Message which needs to be shown when no data is found.
	 */
	private String emptyText = "";

	String nextUrl = null;

	/**
	 * Whether the list of the delegate is an ExtendedListView.
	 */
	private boolean useListView = false;

	/**
	 * Error message of the last failure.
	 */
	private String errorMessage = null;

	/**
	 * Adapter to set data from arrayList to list.
	 */
	private CommunityNotificationAdapter adapter;

	/**
	 * Helper used for request headers, debug reports and logout.
	 */
	private TibbrUtils helper;

	/**
	 * Request passed to the delegate after success.
	 */
	private IURLRequest request;

	/**
	 * Passed to the request as its result text.
	 */
	public String requestPath = "";

	/**
	 * Identifier whether List is in refreshing state.
	 */
	public boolean refreshing = false;

	/**
	 * Passed to the request when certificates are validated.
	 */
	public boolean forceReload;

	/**
	 * Message code for an unauthorized response.
	 */
	private final int unauthorizedWhat = 401;

	/**
	 * Delegate informed when the request fails.
	 */
	private IRequestDelegate parentDelegate;

	/**
	 * Callback invoked after success.
	 */
	private Retryable callback;

	/**
	 * Delegate informed after success.
	 */
	public IRequestDelegate delegate;

	/**
	 * Perform to operation on list and footer view in UI at different stages.
	 */
	private IListDelegate listDelegate;

	/**
	 * To initialize adapter, context, helper, delegates and callback.
	 * 
	 * @param context
	 *            activity from where to call data service.
	 * @param adapter
	 *            adapter receiving the notifications.
	 * @param listDelegate
	 *            identifier for ListView.
	 * @param delegate
	 *            delegate informed when the request fails.
	 * @param callback
	 *            callback invoked after success.
	 */
	public NotificationsRequest(Context context,
			CommunityNotificationAdapter adapter,
			IListDelegate listDelegate, IRequestDelegate delegate,
			Retryable callback) {
		this.context = context;
		this.helper = new TibbrUtils(context);
		this.adapter = adapter;

		this.listDelegate = listDelegate;
		this.callback = callback;
		this.parentDelegate = delegate;

		if (this.listDelegate != null) {
			this.useListView = listDelegate.isRefreshing();
		}
	}

	/**
	 * params[0] is the URL. The result is always null.
	 */
	private Void fetch(Object... params) {
		try {
			// Cleared so an earlier failure does not send onPostExecute down the error path.
			error = null;

			url = (String) params[0];

			ResponseParser response = new ResponseParser();
			UrlRequest urlRequest = new UrlRequest(url, this, context);

			// With certificate validation on, keepAlive follows forceReload. Otherwise it is
			// always true.
			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = forceReload;
			} else {
				urlRequest.keepAlive = true;
			}

			try {

				// requestPath is passed to the request as its result text.
				urlRequest.resultText = requestPath;
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "GET";
				urlRequest.response = response;
				urlRequest.cacheable = false;
				urlRequest.execute();

			} catch (Exception e) {
				Logger.getLogger(NotificationsRequest.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(NotificationsRequest.class.getName()).log(
					Level.SEVERE, null, e);
		}

		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetch(params);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		// check for connectivity
		ConnectivityManager connectivityMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null NetworkInfo means no active network, so the task is cancelled before the request
		// is made.
		NetworkInfo info = connectivityMgr.getActiveNetworkInfo();

		if (info == null) {
			// no network: stop the task
			cancel(true);
		}
	}

	/**
	 * Set the page number of current data required by the wrapper.
	 * 
	 * @param i
	 *            Page number of current data.
	 */
	@Override
	public final void setStatus(int i) {
		page = i;
	}

	@Override
	protected final void onPostExecute(Object result) {

		// The adapter is cleared even if the request failed, so a failed refresh leaves the list
		// empty.
		if (refreshing) {
			adapter.clear();
		}

		if (error != null) {
			if (error.message != null) {
				if (page == 500 || page == 503) {

					String str = context.getResources().getString(
							R.string.tibbr_server_service_unavailable_error_message);
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();

				} else if (!error.message.contains("No peer certificate")) {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
				}

				if (failure != null) {

					// Network failures are recognised only by text in the failure's string form.
					if (failure.toString().contains("Connection timed out")
							|| failure.toString().contains(
									"Network unreachable")
							|| failure.toString().contains(
									"The operation timed out")
							|| failure.toString().contains("UnknownHostException")) {
						listDelegate.getListView().getEmptyView().setVisibility(
								View.GONE);
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getSeeMoreButton().setVisibility(
								View.VISIBLE);
					}

					if (listDelegate != null) {
						if (!error.message.contains("No peer certificate")) {
							listDelegate.getListView().setVisibility(View.GONE);

							TextView messageContainerTextView = (TextView) listDelegate
									.getCustomMessageContainer()
									.findViewById(R.id.customMessageTextView);
							messageContainerTextView
									.setText(context
											.getResources()
											.getString(
													R.string.something_went_wrong_error_text));
							listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
						}
						if (!useListView) {
							listDelegate.getFooterSwitcher().showPrevious();
						}
						listDelegate.getSeeMoreButton().setClickable(true);

						listDelegate.getListView().getEmptyView().setVisibility(
								View.INVISIBLE);
					}
				}
			}
		} else {
			if (notifications != null && notifications.size() > 0
					&& adapter != null) {
				// Added only when non-empty. notifications stays null if onRequestFinished never
				// ran.
				adapter.addAll(notifications);
			}

			if (request != null) {
				delegate.onRequestFinished(request);
			}

			if (adapter != null && !refreshing) {
				if (totalCount < 0 ? false : true) {
					if (totalCount < 0 && adapter.getCount() != 0) {
						if (adapter.getCount() == totalCount) {
							emptyText = context
									.getString(R.string.no_notification_text);
						} else {
							emptyText = context
									.getString(R.string.no_more_Notification_text);
						}
					} else {
						emptyText = context
								.getString(R.string.no_notification_text);
						listDelegate.getListView().getEmptyView().setVisibility(
								View.GONE);
					}
				} else {
					emptyText = context
							.getString(R.string.no_more_Notification_text);
					listDelegate.getListView().getEmptyView().setVisibility(
							View.GONE);
				}
			}

			// Called on every result without an error.
			if (callback != null) {
				callback.onRetry();
			}

			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);

				// The empty view is hidden even when no notifications were added.
				listDelegate.getListView().getEmptyView().setVisibility(
						View.INVISIBLE);
			}

		}
	}

	/**
	 * Logs the user out after an unauthorized response.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Handler() binds to the thread that created this task, so logout runs there and not
			// in the request callback.
			if (msg.what == unauthorizedWhat) {
				helper.logout(context);
			}
		}
	};

	@Override
	public void onRequestFailed(Object a, IURLRequest b) {
		// Any exception here is swallowed, including one from a null or non-Exception a, so the
		// delegate call and the 401 check still run.
		try {
			StatusInfo error = new StatusInfo();
			error.statusCode = -1;
			error.message = ((Exception) a).getLocalizedMessage();
			this.error = error;
			errorMessage = this.error.message;
			this.helper.sendDebugReport(a.toString());
		} catch (Exception e) {

		}

		if (parentDelegate != null) {
			parentDelegate.onRequestFailed(a, b);
		}

		// b must not be null. A 401 response logs the user out.
		IURLRequest request = b;
		if (request.getResponse() != null
				&& request.getResponse().getStatusCode() == 401) {
			handler.sendEmptyMessage(unauthorizedWhat);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest a) {
		try {
			IResponse arg = a.getResponse();

			// Reset before parsing, so a parse that fails midway leaves the entries added so far
			// and never the previous list.
			notifications = new ArrayList<Community>();
			Community mCommunityModel;

			// The body must be a JSONArray, or the cast throws into the catch below.
			JSONArray response = (JSONArray) arg.getBody();

			// A non-success status with a body records no error, so onPostExecute treats it as a
			// success with no notifications.
			if (response != null) {
				// Created or 200 response code represents success.
				if (arg.getStatusCode() == 200 || arg.getStatusCode() == 201) {

					// Only communities whose unread badge parses above zero are kept. A missing
					// badge object or a non-numeric count ends the loop through the catch, keeping
					// the entries added so far.
					for (int i = 0; i < response.length(); i++) {
						JSONObject jsonobject = response.getJSONObject(i);

						JSONObject jsonbadge = jsonobject
								.getJSONObject("community_badges");
						String badge = jsonbadge.getJSONObject("badges")
								.getString("unread");

						if (Integer.parseInt(badge) > 0)

						{
							mCommunityModel = new Community(jsonobject);
							notifications.add(mCommunityModel);
						}
					}
				}

				// A 401 also reaches here when the request completes, so logout is posted from
				// both callbacks.
				if (a.getResponse() != null
						&& a.getResponse().getStatusCode() == 401) {
					handler.sendEmptyMessage(unauthorizedWhat);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

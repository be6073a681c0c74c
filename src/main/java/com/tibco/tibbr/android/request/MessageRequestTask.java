package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Fetches a single message with its replies from the URL passed to its
 * execute method and updates the data source and the list views.
 */
public class MessageRequestTask extends AsyncTaskBase<Object, Integer, Object>
		implements IRequestModel {

	/**
	 * Delegate informed after success or failure of the request.
	 */
	public IRequestDelegate requestDelegate;

	/**
	 * Activity that started the task. The constructor and onPostExecute cast it to UIImagePreview,
	 * so it must be one, or the cast throws.
	 */
	private Context context;

	/**
	 * Messages parsed from the response.
	 */
	private ArrayList<Message2> messages;

	/**
	 * Represents the error description.
	 */
	private StatusInfo error = null;

	private int page;

	/**
	 * Data source updated with the replies of the fetched message.
	 */
	private IMessageDataSource dataSource;

	/**
	 * Request currently being executed.
	 */
	private UrlRequest urlRequest;

	/**
	 * URL of the request.
	 */
	private String url = null;

	/**
	 * Type of the request.
	 */
	private String requestType = null;

	/**
	 * Position of the selected message.
	 */
	private int selectedIndex = -1;

	private String message = "";

	/**
	 * Passed to the request as its result text.
	 */
	private String authToken;

	/**
	 * Text set on the load more button after success.
	 */
	private String emptyText = "";

	/**
	 * Whether the load more button is clickable after success.
	 */
	private boolean clickable = false;

	private String textColor = "#313131";

	/**
	 * Helper used for request headers and debug reports.
	 */
	private TibbrUtils helper;

	/**
	 * Callback informed when the request fails.
	 */
	private IRequestDelegate callback;

	/**
	 * Delegate giving access to the list and its surrounding views.
	 */
	private IListDelegate listDelegate;

	/**
	 * Whether the list of the delegate is an ExtendedListView.
	 */
	private boolean useListView = false;

	private String lastId = "0";

	/**
	 * Passed to the request when certificates are validated.
	 */
	public boolean refresh;

	private int retries = 0;

	/**
	 * Reference to this task, passed to the request as its delegate.
	 */
	final MessageRequestTask self;

	/**
	 * To initialize dataSource, context, helper and to show the progress bar.
	 * 
	 * @param activity
	 *            activity from where to call data service.
	 * @param dataSource
	 *            data source updated with the replies.
	 * @param listDelegate
	 *            identifier for ListView.
	 * @param callback
	 *            callback informed when the request fails.
	 */
	public MessageRequestTask(Context activity,
			IMessageDataSource dataSource, IListDelegate listDelegate,
			IRequestDelegate callback) {

		context = activity;

		this.dataSource = dataSource;

		this.self = this;

		this.helper = new TibbrUtils(context);

		this.listDelegate = listDelegate;

		if (this.listDelegate != null) {
			// Decides later whether loading ends on the ExtendedListView or through the view
			// switcher.
			this.useListView = listDelegate.isRefreshing();
		}

		this.callback = callback;

		// The context must be a UIImagePreview. Any other activity makes this cast throw.
		if (((UIImagePreview) context).progressBarContainer != null) {
			((UIImagePreview) context).progressBarContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used to fetch messages from background for the URL.
	 * 
	 * @param params
	 *            the URL and the request type.
	 */
	@Override
	protected final Object doInBackground(Object... params) {

		// params[0] is the URL and params[1] the request type. The type must not be null, since
		// onPostExecute calls equals on it.
		try {

			// Cleared so an earlier failure does not send onPostExecute down the error path.
			error = null;

			url = (String) params[0];

			

			requestType = (String) params[1];

			ResponseParser response = new ResponseParser();

			urlRequest = new UrlRequest(url, self, context);

			// With certificate validation on, keepAlive follows refresh. Otherwise it is always
			// true.
			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = refresh;
			} else {
				urlRequest.keepAlive = true;
			}

			try {

				urlRequest.resultText = authToken;
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "GET";
				urlRequest.response = response;
				urlRequest.cacheable = false;
				// onPostExecute reads messages and error, which only the delegate callbacks of
				// this task set.
				urlRequest.execute();

			} catch (Exception e) {
				Logger.getLogger(MessageRequestTask.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(MessageRequestTask.class.getName()).log(
					Level.SEVERE, null, e);
		}

		// The result is unused. onPostExecute works from the fields instead.
		return null;
	}

	/**
	 * Used to check user network connected to internet to fetch messages
	 * required by the UI.
	 */
	@Override
	protected final void onPreExecute() {

		// check for connectivity
		ConnectivityManager connectivityMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null NetworkInfo means no active network, so the task is cancelled and the
		// show-all-comments view is removed.
		NetworkInfo info = connectivityMgr.getActiveNetworkInfo();

		if (info == null) {
			// no network: stop the task
			cancel(true);

			if (context instanceof UIReplyScreen) {
				View footerView = ((UIReplyScreen) context).showAllCommentContainer;
				((UIReplyScreen) context).listView
						.removeHeaderView(footerView);
			} else if (context instanceof UIQueryMessageDetailScreen) {
				View footerView = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
				((UIQueryMessageDetailScreen) context).questionFragment.listView
						.removeHeaderView(footerView);
			}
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

	/**
	 * Used to create and signal UI to update data.
	 * 
	 * @param result
	 *            The result of the operation.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected final void onPostExecute(Object result) {

		// With an ExtendedListView the data source is emptied before both branches, so it is also
		// emptied on error.
		if (useListView) {
			dataSource.clearItems();
		}

		if (((UIImagePreview) context).progressBarContainer != null) {
			((UIImagePreview) context).progressBarContainer.setVisibility(View.GONE);
		}

		if (error != null) {

			if (error.message != null) {
				// Errors mentioning "No peer certificate" get no toast and leave the list visible.
				if (!error.message.contains("No peer certificate")) {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
				}

				// Message details requests leave the list views untouched on error.
				if (!requestType.equals("TIBBR_MESSAGE_DETAILS")
						&& listDelegate != null) {
					if (error != null
							&& !error.message.contains("No peer certificate")) {
						listDelegate.getListView().setVisibility(View.GONE);

						TextView messageContainerTextView = (TextView) listDelegate
								.getCustomMessageContainer().findViewById(
										R.id.customMessageTextView);
						messageContainerTextView
								.setText(context
										.getResources()
										.getString(
												R.string.error_message_error_text));
						listDelegate.getCustomMessageContainer()
								.setVisibility(View.VISIBLE);
					}
					if (useListView) {
						((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
					} else {
						listDelegate.getFooterSwitcher().showPrevious();
					}
					// Re-enabled so loading can be tried again.
					listDelegate.getSeeMoreButton().setClickable(true);
				}
			}
		} else {
			// update messages for Message details
			if (requestType.equals("TIBBR_MESSAGE_DETAILS")) {
				// Only the first parsed message is used, and its replies become the data source
				// content.
				if (messages != null && messages.size() > 0) {
					ArrayList<Message2> tmpComments = messages.get(0).replies;
					ArrayList<Message2> comments = new ArrayList<Message2>();

					dataSource.clearItems();
					dataSource.addItems(tmpComments); // add the replies
					// The same list is set as both the current and the original messages.
					dataSource.setExtraMessages(tmpComments);

					dataSource.setTotalCount(selectedIndex);

					if (tmpComments.size() > 0) {
						((UIImagePreview) context).noCommentsContainer
								.setVisibility(View.GONE);
					} else {
						((UIImagePreview) context).noCommentsContainer
								.setVisibility(View.VISIBLE);
					}
				}
			}

			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(
						View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);

				if (useListView) {
					((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
				} else {
					listDelegate.getFooterSwitcher().showPrevious();
				}

				// emptyText and clickable keep their defaults here, so the button ends up empty
				// and not clickable.
				listDelegate.getSeeMoreButton().setText(emptyText);
				listDelegate.getSeeMoreButton().setClickable(clickable);
			}
		}
	}

	/**
	 * Called when the task is cancelled.
	 */
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Called to inform a request failed.
	 * 
	 * @param a
	 *            exception object.
	 * @param b
	 *            instance of UrlRequest class.
	 */
	@Override
	public void onRequestFailed(Object a, IURLRequest b) {

		if (requestDelegate != null) {
			requestDelegate.onRequestFailed(a, b);
		}

		if (callback != null) {
			callback.onRequestFailed(a, b);
		}

		// a must not be null, because toString is called on it.
		this.helper.sendDebugReport(a.toString());
	}

	/**
	 * Called when the JSON parsing has finished.
	 * 
	 * @param a
	 *            response type data.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onRequestFinished(IURLRequest a) {
		IResponse arg = a.getResponse();

		// The body must be a JSONObject, or the cast throws. A null body leaves messages and error
		// untouched, so onPostExecute takes the success path with messages still null.
		JSONObject response = (JSONObject) arg.getBody();

		if (response != null) {
			// Created or 200 response code represents success.
			if (arg.getStatusCode() == 200 || arg.getStatusCode() == 201) {

				try {
					ArrayList<Message2> list = new ArrayList<Message2>();
					// If parsing throws, messages is cleared, an error is recorded and the
					// delegate is told the request failed.
					Message2 message = new Message2(response, context);
					list.add(message);
					messages = list;

				} catch (Exception e) {
					e.printStackTrace();
					messages = null;
					StatusInfo info = new StatusInfo();
					info.statusCode = arg.getStatusCode();
					info.message = e.getMessage();
					this.error = info;
					if (requestDelegate != null) {
						requestDelegate.onRequestFailed(e, a);
					}
					return;
				}

				if (requestDelegate != null) {
					requestDelegate.onRequestFinished(a);
				}
			} else {
				// Error
				String status = null;

				try {
					// "error" is checked before "errors". If neither is present, status stays
					// null, and onPostExecute shows nothing because error.message is null.
					if (!response.isNull("error")) {
						status = response.getString("error");
						if (requestDelegate != null) {
							requestDelegate.onRequestFailed(new Exception(status), a);
						}
						this.helper.sendDebugReport(status);
					} else if (!response.isNull("errors")) {
						JSONObject errors = response.getJSONObject("errors");
						status = errors.getString("error");
						if (requestDelegate != null) {
							requestDelegate.onRequestFailed(new Exception(status), a);
						}
						this.helper.sendDebugReport(status);
					}
				} catch (Exception e) {
					this.helper.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				// The error is recorded even when reading its message failed.
				StatusInfo info = new StatusInfo();
				info.statusCode = arg.getStatusCode();
				info.message = status;
				this.error = info;
			}
		}
	}
}

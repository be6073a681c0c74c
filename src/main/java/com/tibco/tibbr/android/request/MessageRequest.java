/*
 * Fetches a page of messages or replies on a background task and pushes the parsed results into a
 * message data source and the list or detail screen that shows them. The caller sets url, then
 * runs the task with a request type and a request key; doInBackground builds a GET UrlRequest with
 * this object as its delegate, and the onRequestFinished or onRequestFailed callback either parses
 * the JSON body into messages or records a StatusInfo error. onPostExecute then reads those shared
 * fields and the request key to decide how items are merged, which status text the see-more button
 * shows and which header views are removed. onPreExecute and onPostExecute pair up to disable and
 * re-enable the see-more button and step the footer switcher forward and back. A 401 from either
 * callback is routed through a Handler that logs the user out.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppLogger;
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

public class MessageRequest extends AsyncTaskBase<Object, Integer, Object>
		implements IRequestModel {
	/**
	 * Set true at the start of each parse and cleared once the first wall message whose server
	 * state is read has been seen, so at most one message per page can be flipped to unread.
	 */
	private boolean isFirstMessage;
	final MessageRequest self;
	private int requestType;
	private IMessageDataSource dataSource = null;
	private Context context = null;
	private StatusInfo error = null;
	public IRequestDelegate listener;
	private IListDelegate listDelegate;
	private IRequestDelegate requestDelegate;
	private int userId;
	private String type = null;
	private String requestKey = null;
	/**
	 * -1 means no usable total_entries was read; parseMessages only walks items and rows when this
	 * is above zero, and onPostExecute uses it to compute the total count.
	 */
	private int totalEntries = -1;
	private String emptyText = "";
	private String statusText = "";
	private boolean hasMore = false;
	/**
	 * Captured once in the constructor from the list delegate's refreshing flag; true makes
	 * onPostExecute clear existing items first and end the pull-to-refresh, false makes it step
	 * the footer switcher back instead.
	 */
	private boolean isFirstPage = false;
	public String lastReadId = "0";
	public int offset = 0;
	public boolean forceRefresh;
	/**
	 * Compared in onPostExecute with the data source's page number minus one to detect that the
	 * last page of replies has arrived.
	 */
	private int totalPages = -1;
	Object lastError;

	private Float androidVersion;
	private String androidVersionText;
	/**
	 * Message code posted to the handler whenever a response carries HTTP status 401.
	 */
	private final int unauthorizedWhat = 401;
	/**
	 * Must be set before the task runs, because doInBackground copies it into the request's
	 * resultText.
	 */
	public String url;

	/**
	 * Built with the no-argument Handler constructor, so handleMessage runs on the looper of the
	 * thread that constructed this object; the request callbacks post the 401 code here so logout
	 * runs on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == unauthorizedWhat) {

				cacheManager.logout(context);
			}
		}

	};

	private Message2 answer;
	private ArrayList<Message2> messages;
	private TibbrUtils cacheManager;
	private UrlRequest request;

	public MessageRequest(Context context, IMessageDataSource dataSource,
			IListDelegate listDelegate, int userId,
			IRequestDelegate requestDelegate) {
		super();
		this.context = context;
		this.dataSource = dataSource;
		self = this;

		// Used for caching parsed items to disk, sending debug reports and logging out on 401.
		cacheManager = new TibbrUtils(this.context);

		this.listDelegate = listDelegate;
		this.requestDelegate = requestDelegate;
		this.userId = userId;

		if (this.listDelegate != null) {
			this.isFirstPage = this.listDelegate.isRefreshing();
		}

		androidVersionText = AppSettings.getApiVersion();

		// Keeps at most the first three characters before parsing, e.g. "5.21" becomes "5.2" and
		// parses to 5.2; a shorter value such as "5" is parsed as is, and text that is not a
		// number makes Float.valueOf throw NumberFormatException out of this constructor.
		if (androidVersionText.length() > 3) {
			androidVersionText = androidVersionText.substring(0, 3);
		}

		androidVersion = Float.valueOf(androidVersionText);

	}

	/**
	 * Turns one response page into Message2 objects, also caching each item under a directory
	 * picked by the data source's filter or list type and updating wall bookkeeping in AppSettings
	 * and AppConstants. A JSONException partway through is logged and the list built so far is
	 * returned, so callers get a possibly shorter list instead of an exception.
	 */
	private ArrayList<Message2> parseMessages(JSONObject jArray) {
		ArrayList<Message2> messagesOld = new ArrayList<Message2>();
		try {
			// Both totals share one guarded block: if total_entries is missing, getInt throws,
			// total_pages is skipped as well, and both fields keep their previous values.
			try {
				if (jArray.getInt("total_entries") != -1) {
					totalEntries = jArray.getInt("total_entries");
				}
				if (!jArray.isNull("total_pages")) {
					totalPages = jArray.getInt("total_pages");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The last read message id is taken only from the first page.
			if (dataSource.getPageNumber() == 1) {
				if (!jArray.isNull("last_read_message_id")) {
					AppSettings.setLastReadMessageId(jArray
							.getInt("last_read_message_id"));
				}
			}

			isFirstMessage = true;
			// Items are walked only when the total is positive, so a response with total_entries 0
			// yields no messages even if items is non-empty.
			if (totalEntries > 0) {
				JSONArray items = jArray.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {

					Message2 msgInfoTemp = new Message2(
							items.getJSONObject(i), context);
					// With a data source present, the cast to MessageDataSource stores each item's
					// sortId as lastMessageId, so after the loop it holds the last item's sortId;
					// the data source must therefore be a MessageDataSource.
					if (dataSource != null) {
						// Only the TIBBR_MESSAGES wall with filter type -1 gets read-state
						// tracking; every other message is forced to read.
						if (requestKey
								.equalsIgnoreCase("TIBBR_MESSAGES")) {
							if (dataSource.getFilterType() == -1) {
								// Each item is cached as its own file named from page and index,
								// e.g. page 2, item 5 gives page2_5 in the .wall directory.
								cacheManager
										.cacheResponse(
												items.getJSONObject(i),
												AppConstants.cacheDirectory
														+ "/.wall", "page"
														+ dataSource
																.getPageNumber()
														+ "_" + i);

								AppConstants.lastUpdateTime++;

								long mywallId = AppSettings
										.getMywallId();

								// Keeps the highest sortId seen in AppSettings together with its
								// message id; ties also update, so a later item with an equal
								// sortId wins.
								if (msgInfoTemp.sortId >= mywallId) {
									AppSettings
											.setMywallId(msgInfoTemp.sortId);
									AppSettings
											.setMessageId(msgInfoTemp.id);
								}

								// Until the first message whose server state is read, every
								// message is marked read locally; that first read message becomes
								// unread only when the shared update counter, just incremented, is
								// not 1 and isReady is set, after which isReady is cleared and all
								// later messages are marked read.
								if (isFirstMessage) {
									if (msgInfoTemp.readState.trim()
											.equalsIgnoreCase("read")) {
										if (AppConstants.lastUpdateTime != 1) {
											if (AppConstants.isReady) {
												msgInfoTemp.readState = "unread";
											}
										}
										AppConstants.isReady = false;
										isFirstMessage = false;
									} else {
										msgInfoTemp.readState = "read";
									}
								} else {
									msgInfoTemp.readState = "read";
								}
							} else {
								msgInfoTemp.readState = "read";
							}
						} else {
							msgInfoTemp.readState = "read";
						}

						((MessageDataSource) dataSource).lastMessageId = msgInfoTemp.sortId;
					}
					// The filter or list type picks the cache directory and the first matching
					// branch wins; a filter type other than -1 that matches none of the named
					// cases falls through to a per-filter folder under .filter, and the userId
					// field names the folder for people, subject and group lists.
					if (dataSource.getFilterType() == -999) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.private",
								"page" + dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getFilterType() == -908) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.vip",
								"page" + dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getFilterType() == -911) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.starred",
								"page" + dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getFilterType() == -910) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory
										+ "/.companystream", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getFilterType() == -909) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory
										+ "/.chathistory", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource
							.getListType()
							.equalsIgnoreCase("TIBBR_PEOPLE_MESSAGE")) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.user/."
										+ userId + "/.messages", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource
							.getListType()
							.equalsIgnoreCase("TIBBR_MENTIONS")) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.mentions",
								"page" + dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource
							.getListType()
							.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
						cacheManager
								.cacheResponse(items.getJSONObject(i),
										AppConstants.cacheDirectory
												+ "/.announcement", "page"
												+ dataSource
														.getPageNumber()
												+ "_" + i);
					} else if (dataSource
							.getListType()
							.equalsIgnoreCase("TIBBR_SUBJECT_MESSAGE")) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.subject/."
										+ userId + "/.messages", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getListType().equalsIgnoreCase(
							"TIBBR_GROUPS")) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.group/."
										+ userId + "/.messages", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					} else if (dataSource.getFilterType() != -1) {
						cacheManager.cacheResponse(items.getJSONObject(i),
								AppConstants.cacheDirectory + "/.filter/."
										+ dataSource.getFilterType()
										+ "/.messages", "page"
										+ dataSource.getPageNumber() + "_"
										+ i);
					}

					messagesOld.add(msgInfoTemp);

				}
			}

			// Rows are handled apart from items; only the first object of each row array becomes a
			// message, and these are neither cached nor given a read state.
			if (jArray.has("rows")) {
				if (totalEntries > 0) {
					if (jArray.getJSONArray("rows") != null) {
						JSONArray rows = jArray.getJSONArray("rows");
						for (int i = 0; i < rows.length(); i++) {
							Message2 msgInfoTemp;

							JSONArray arr = rows.getJSONArray(i);

							msgInfoTemp = new Message2(arr.getJSONObject(0),
									context);
							messagesOld.add(msgInfoTemp);

						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

			AppLogger
					.logError(
							"MessageRequest:extractDataAndFillModelForNative Exception",
							e);
		}
		return messagesOld;
	}

	/**
	 * Puts the list into its loading state before the request: the see-more button stops taking
	 * clicks until onPostExecute sets it again. On a first-page refresh with no items yet, both
	 * the list and the custom message container are hidden; on later pages the footer switcher
	 * moves to its next view, which onPostExecute undoes with showPrevious.
	 */
	private void updateListView() {
		if (listDelegate != null) {
			listDelegate.getSeeMoreButton().setClickable(false);

			if (isFirstPage) {
				if (dataSource.getMessageCount() == 0) {

					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				}
			} else {
				listDelegate.getFooterSwitcher().showNext();
			}
		}
	}

	/**
	 * Expects arg0[0] as the request type and arg0[1] as the request key; the key is kept in a
	 * field that the callbacks and onPostExecute branch on. Every exception is logged and
	 * swallowed and the method always returns null, so results reach onPostExecute only through
	 * the fields that onRequestFinished and onRequestFailed set.
	 */
	@Override
	protected final Object doInBackground(Object... arg0) {
		try {
			// Reset so onPostExecute sees only an error recorded during this request.
			error = null;

			type = (String) arg0[0];
			requestKey = (String) arg0[1];

			ResponseParser responseParser = new ResponseParser();

			// This object is passed in as the request's delegate, which is why it implements
			// onRequestFinished and onRequestFailed.
			request = new UrlRequest(type, this, this.context);

			// With certificate validation on, keepAlive follows forceRefresh; with it off,
			// keepAlive is always true.
			if (AppSettings.isValidateSslCert())
				request.keepAlive = forceRefresh;
			else
				request.keepAlive = true;

			try {

				request.resultText = this.url;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = responseParser;

				// Message details are fetched uncached; every other key allows caching.
				if (requestKey.equals("TIBBR_MESSAGE_DETAILS")) {
					request.cacheable = false;
				} else {
					request.cacheable = true;
				}

				request.execute();

			} catch (Exception e) {
				Logger.getLogger(MessageRequest.class.getName()).log(
						Level.SEVERE, null, e);
				AppLogger.logError(
						"MessageRequest:doInBackground Exception", e);
			}
			if (isCancelled()) {
			}
		} catch (Exception e) {
			Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE,
					null, e);
			AppLogger.logError("MessageRequest:doInBackground Exception", e);
		}

		return null;
	}

	/**
	 * @category A Method which is Called just before doInbackground method
	 *           starts. Used to setup the progress bar
	 */

	@Override
	protected final void onPreExecute() {
		// With no active network the task is cancelled and, when androidVersion is below 4.2, the
		// show-all-comments header is removed from the detail screen's list. With a network, every
		// screen except UIQueryMessageDetailScreen goes through updateListView: a UIReplyScreen
		// fails the first check but passes the second, since it is neither type tested there.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			// no connection: cancel and drop the "show all" headers
			cancel(true);

			if ((context instanceof UIReplyScreen || context instanceof UIQueryMessageDetailScreen)
					&& !(androidVersion >= Float.valueOf("4.2"))) {
				if (context instanceof UIReplyScreen) {
					View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
					((UIReplyScreen) context).listView
							.removeHeaderView(showAllCommentContainer);

				}
				if (context instanceof UIQueryMessageDetailScreen) {
					View showAllCommentContainer = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
					((UIQueryMessageDetailScreen) context).questionFragment.listView
							.removeHeaderView(showAllCommentContainer);

				}

			}
			if (context instanceof EventDetailActivity
					&& !(androidVersion >= Float.valueOf("4.2"))) {

				View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
				((EventDetailActivity) context).replyListView
						.removeHeaderView(showAllCommentContainer);

			}
		} else if ((context instanceof UIReplyScreen || context instanceof UIQueryMessageDetailScreen) == false) {

			updateListView();
		} else if ((context instanceof EventDetailActivity || context instanceof UIQueryMessageDetailScreen) == false) {

			updateListView();
		} else if (context instanceof UIReplyScreen) {
			dataSource.getMessageCount();
		}

	}

	@Override
	public final void setStatus(int requestType) {
		this.requestType = requestType;
	}

	/**
	 * @category A Method which is called after doInbackground method completes
	 *           its execution. Used to hide the progress bar.
	 */
	@Override
	protected final void onPostExecute(Object param) {

		// Consumes the fields set by the request callbacks: a non-null error selects the failure
		// path, otherwise the request key selects how messages are merged into the data source. A
		// first-page load clears existing items up front, even when the request failed.
		if (isFirstPage) {
			dataSource.clearItems();
		}
		if (error != null) {
			if (error.message != null) {

				// Errors whose message contains No peer certificate are shown neither as a toast
				// nor in the list's message container.
				if (error.message.contains("No peer certificate") != true)
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
			}

				// A failed detail load below 4.2 only removes the show-all header; other keys put
				// the error text in place of the list and then restore the refresh or footer state
				// the same way the success path does.
				if (requestKey.equals("TIBBR_MESSAGE_DETAILS")) {

					if (requestKey.equals("TIBBR_MESSAGE_DETAILS")
							&& !(androidVersion >= Float.valueOf("4.2"))) {
						if (context instanceof UIReplyScreen) {

							View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
							((UIReplyScreen) context).listView
									.removeHeaderView(showAllCommentContainer);
						} else if (context instanceof UIQueryMessageDetailScreen) {

							View showAllCommentContainer = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
							((UIQueryMessageDetailScreen) context).questionFragment.listView
									.removeHeaderView(showAllCommentContainer);
						} else if (context instanceof EventDetailActivity) {
							View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
							((EventDetailActivity) context).replyListView
									.removeHeaderView(showAllCommentContainer);
						}

					}

				} else {

					if (listDelegate != null) {
						if (!requestKey.equals("TIBBR_MESSAGE_DETAILS")
								&& error != null && error.message != null) {
							if (error.message
									.contains("No peer certificate") != true) {

								listDelegate.getListView().setVisibility(
										View.GONE);
								TextView custom = (TextView) listDelegate
										.getCustomMessageContainer().findViewById(
												R.id.customMessageTextView);
								if (error.message != null)
									custom.setText(error.message);
								listDelegate.getCustomMessageContainer().setVisibility(
										View.VISIBLE);

							}
						}

						if (isFirstPage) {
							if (!(context instanceof UIQueryMessageDetailScreen)) {
								((ExtendedListView) listDelegate.getListView())
										.onRefreshComplete();
							}
							// When the value is at least 5.2 and the current URL setting equals
							// the my-wall menu title string, the list is scrolled to position 2
							// after the refresh.
							if (androidVersion >= 5.2f
									&& AppSettings
											.getCurrentUrl()
											.equalsIgnoreCase(
													context.getResources()
															.getString(
																	R.string.filter_my_wall_menu_title))) {
								listDelegate.getListView().setSelection(2);
							}

							if (context instanceof MainActivity) {
								if (((MainActivity) context).refreshLayout != null)
									((MainActivity) context).refreshLayout
											.setRefreshing(false);
							}
						} else {
							listDelegate.getFooterSwitcher().showPrevious();
						}
						listDelegate.getSeeMoreButton().setClickable(true);
					}

				}

		} else {
			if (requestKey.equals("TIBBR_MESSAGE_DETAILS")
					|| requestKey.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {

				// From 4.2 up, each new message is inserted at index 0 in list order, so the page
				// ends up reversed ahead of older items, e.g. A, B, C become C, B, A. The count
				// text then reads as loaded count, the of_text string, and the screen message's
				// replies count.
				if (androidVersion >= Float.valueOf("4.2")) {
					if (messages != null) {

						if (messages.size() > 0) {

							for (int i = 0; i < messages.size(); i++) {

								dataSource.insertItem(messages.get(i), 0);

							}

							if (context instanceof UIReplyScreen) {

								((UIReplyScreen) context).showRepliesCountText
										.setText(dataSource.getMessageCount()
												+ " "
												+ context
														.getResources()
														.getString(
																R.string.of_text)
												+ " "
												+ ((UIReplyScreen) context).message.repliesCount);

							} else if (context instanceof UIQueryMessageDetailScreen) {

								((UIQueryMessageDetailScreen) context).questionFragment.repliesCountText
										.setText(dataSource.getMessageCount()
												+ " "
												+ context
														.getResources()
														.getString(
																R.string.of_text)
												+ " "
												+ ((UIQueryMessageDetailScreen) context).questionFragment.message.repliesCount);

							} else if (context instanceof EventDetailActivity) {

								((EventDetailActivity) context).repliesCountText
										.setText(dataSource.getMessageCount()
												+ " "
												+ context
														.getResources()
														.getString(
																R.string.of_text)
												+ " "
												+ ((EventDetailActivity) context).message.repliesCount);
							}

						}
					}

					dataSource.setTotalCount(totalEntries);
					// totalPages equal to the page number minus one marks the last page, e.g.
					// totalPages 3 with page number 4, and removes the show-all-comments header
					// from whichever of the three detail screens is showing.
					if (totalPages == dataSource.getPageNumber() - 1) {
						if (context instanceof UIReplyScreen) {

							View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
							((UIReplyScreen) context).listView
									.removeHeaderView(showAllCommentContainer);
						}
					}
					if (totalPages == dataSource.getPageNumber() - 1) {
						if (context instanceof UIQueryMessageDetailScreen) {

							View showAllCommentContainer = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
							((UIQueryMessageDetailScreen) context).questionFragment.listView
									.removeHeaderView(showAllCommentContainer);
						}
					}
					if (totalPages == dataSource.getPageNumber() - 1) {
						if (context instanceof EventDetailActivity) {

							View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
							((EventDetailActivity) context).replyListView
									.removeHeaderView(showAllCommentContainer);
						}
					}

				} else {
					// Below 4.2 the replies arrive nested in the first message and the list is
					// rebuilt from them. When the data source has not reached its end and there
					// are more than two, only the last two show, e.g. five replies show those at
					// indexes 3 and 4; the full list is kept as extra messages and copied onto the
					// screen's message.
					if (messages != null && messages.size() > 0) {

						ArrayList<Message2> messagesArrays = messages.get(0).replies;
						ArrayList<Message2> messagesArrays1 = new ArrayList<Message2>();

						dataSource.clearItems();

						if (!((MessageDataSource) dataSource).reachedEnd
								&& messagesArrays.size() > 2) {
							messagesArrays1.add(messagesArrays
									.get(messagesArrays.size() - 2));
							messagesArrays1.add(messagesArrays
									.get(messagesArrays.size() - 1));
							dataSource.addItems(messagesArrays1);
						} else {
							dataSource.addItems(messagesArrays);
						}
						dataSource.setExtraMessages(messagesArrays);

						dataSource.setTotalCount(totalEntries);
						if (context instanceof UIReplyScreen) {

							View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
							((UIReplyScreen) context).listView
									.removeHeaderView(showAllCommentContainer);
							((UIReplyScreen) context).menuBackButton
									.setVisibility(View.VISIBLE);
							((UIReplyScreen) context).message.replies = messagesArrays;
						} else if (context instanceof UIQueryMessageDetailScreen) {

							View showAllCommentContainer = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
							((UIQueryMessageDetailScreen) context).questionFragment.listView
									.removeHeaderView(showAllCommentContainer);
							((UIQueryMessageDetailScreen) context).menuBackButton
									.setVisibility(View.VISIBLE);
							((UIQueryMessageDetailScreen) context).questionFragment.message.replies = messagesArrays;
						} else if (context instanceof EventDetailActivity) {
							View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
							((EventDetailActivity) context).replyListView
									.removeHeaderView(showAllCommentContainer);
							((EventDetailActivity) context).menuBackButton
									.setVisibility(View.VISIBLE);
							((EventDetailActivity) context).message.replies = messagesArrays;
						}

					} else {

						// With nothing returned, the see-more button becomes a status label: no
						// more messages when items are already shown and the total is positive,
						// otherwise no messages.
						if (dataSource.getItemCount() > 0
								&& totalEntries > 0) {
							statusText = context
									.getString(R.string.no_more_messages_text);
						} else {
							statusText = context
									.getString(R.string.no_messages_text);
						}

						if (listDelegate != null) {
							listDelegate.getListView().getEmptyView()
									.setVisibility(View.GONE);
							listDelegate.getSeeMoreButton().setVisibility(
									View.VISIBLE);
							listDelegate.getSeeMoreButton().setText(
									statusText);
						}
					}
				}

			} else if (requestKey.equals("TIBBR_GROUPS")) {
				// Groups and mentions append the page to the end of the data source and store the
				// server total as the total count.
				if (messages != null && messages.size() > 0) {

					dataSource.setTotalCount(totalEntries);

					if (messages != null && messages.size() > 0) {
						dataSource.addItems(messages);
					}

				} else {
					// Same status choice as the detail branch when the page comes back empty.
					if (dataSource.getItemCount() > 0
							&& totalEntries > 0) {
						statusText = context
								.getString(R.string.no_more_messages_text);
					} else {
						statusText = context
								.getString(R.string.no_messages_text);
					}

					if (listDelegate != null) {

						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);

						listDelegate.getSeeMoreButton().setVisibility(
								View.VISIBLE);
						listDelegate.getSeeMoreButton().setText(statusText);
					}
				}

			} else if (requestKey.equals("TIBBR_MENTIONS")) {
				// Same append-and-total handling as the groups branch.
				if (messages != null && messages.size() > 0) {
					dataSource.setTotalCount(totalEntries);

					if (messages != null && messages.size() > 0) {
						dataSource.addItems(messages);
					}

				} else {
					// Same status choice as the groups branch when the page comes back empty.
					if (dataSource.getItemCount() > 0
							&& totalEntries > 0) {
						statusText = context
								.getString(R.string.no_more_messages_text);
					} else {
						statusText = context
								.getString(R.string.no_messages_text);
					}

					if (listDelegate != null) {

						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);

						listDelegate.getSeeMoreButton().setVisibility(
								View.VISIBLE);
						listDelegate.getSeeMoreButton().setText(statusText);
					}

				}

			} else if (requestKey.equals("TIBBR_QUERY_MESSAGE_ANSWER_DETAILS")) {
				if (answer != null) {

				}
			}

			else {

				if (messages != null && messages.size() > 0)
					dataSource.addItems(messages);

				// Estimated total is loaded count minus one page plus the server total, e.g. page
				// size 20, 40 loaded, total_entries 55 gives 40 - 20 + 55 = 75, above 40, so
				// hasMore becomes true. When the total fits in one page, e.g. 15 with page size
				// 20, the loaded count is used directly, which lands in the no-more branch.
				int messageCount = dataSource.getMessageCount()
						- dataSource.getPageSize() + totalEntries;

				if (totalEntries <= dataSource.getPageSize()) {
					messageCount = dataSource.getMessageCount();
				}

				dataSource.setTotalCount(messageCount);

				// This branch uses listDelegate without a null check, so default keys need a list
				// delegate.
				View emptyView = listDelegate.getListView().getEmptyView();

				if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
					emptyView.setVisibility(View.GONE);
				}

				// Zero means nothing to show; announcement keys get their own status text in each
				// of the three cases.
				if (messageCount == 0) {
					if (requestKey
							.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT")
							|| requestKey
									.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
						statusText = context
								.getString(R.string.no_announcements_text);
					} else {
						statusText = context
								.getString(R.string.no_messages_text);
					}

					if (listDelegate.getListView().getEmptyView() != null) {
						listDelegate.getListView().getEmptyView()
								.setVisibility(View.GONE);
					}

				} else if (messageCount <= dataSource.getMessageCount()) {
					if (requestKey
							.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT")
							|| requestKey
									.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
						statusText = context
								.getString(R.string.no_more_annaouncements_text);
					} else {
						statusText = context
								.getString(R.string.no_more_messages_text);
					}
				} else {
					if (requestKey
							.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT")
							|| requestKey
									.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
						statusText = context
								.getString(R.string.no_more_annaouncements_text);
					} else {
						statusText = context
								.getString(R.string.no_more_messages_text);
					}
					// Only here does hasMore become true, and it feeds setClickable below, so just
					// the default branch can leave the see-more button clickable.
					hasMore = true;
				}

			}

			// Common tail for every success branch: hide the error container, show the list, end
			// the refresh or step the footer back, and set the button text to the chosen status.
			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
				if (isFirstPage) {
					if (!(context instanceof UIQueryMessageDetailScreen)) {
						((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
					}
					if (androidVersion >= 5.2f
							&& AppSettings
									.getCurrentUrl()
									.equalsIgnoreCase(
											context.getResources()
													.getString(
															R.string.filter_my_wall_menu_title))) {
						listDelegate.getListView().setSelection(2);
					}

					if (context instanceof MainActivity) {
						if (((MainActivity) context).refreshLayout != null)
							((MainActivity) context).refreshLayout
									.setRefreshing(false);
					}
				} else {
					listDelegate.getFooterSwitcher().showPrevious();
				}

				listDelegate.getSeeMoreButton().setText(statusText);

				listDelegate.getSeeMoreButton().setClickable(hasMore);
			}
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();

	}

	/**
	 * Records a StatusInfo with status -1 and the exception's localized message for onPostExecute,
	 * then notifies the public listener and the request delegate in that order. error must be an
	 * Exception, since it is cast twice. A 401 on the attached response is forwarded to the
	 * handler, and the error text is sent as a debug report and logged.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		status.message = ((Exception) error).getLocalizedMessage();
		lastError = error;
		this.error = status;
		if (listener != null) {
			listener.onRequestFailed(error, request);
		}

		if (requestDelegate != null) {

			requestDelegate.onRequestFailed(error, request);
		}
		if (request.getResponse() != null
				&& request.getResponse().getStatusCode() == 401) {
			handler.sendEmptyMessage(unauthorizedWhat);
		}

		cacheManager.sendDebugReport(error.toString());

		AppLogger.logError("MessageRequest:onRequestFailed Error ",
				(Exception) error);
	}

	/**
	 * Parses a 200 or 201 JSON body into either one answer message or a list of messages, then
	 * tells the listener. Any other status reads an error text from error or from errors.error,
	 * reports it, and stores a StatusInfo with that status code so onPostExecute takes its failure
	 * path. A null body leaves messages and error untouched.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();
		// The body must be a JSONObject; any other type makes this cast throw ClassCastException.
		JSONObject result = (JSONObject) response.getBody();

		if (result != null) {

			if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

				try {
					if (requestKey
							.equals("TIBBR_QUERY_MESSAGE_ANSWER_DETAILS")) {
						answer = new Message2(result, context);
					} else {
						messages = parseMessages(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.logError(
							"MessageRequest:onRequestFinished Exception", e);
				}

				if (listener != null) {
					listener.onRequestFinished(request);
				}
			} else {
				// When neither error key is present the status is still recorded with a null
				// message, which suppresses both the toast and the in-list error text in
				// onPostExecute.
				String responseMessage = null;

				try {
					if (result.isNull("error") == false) {
						if (result.isNull("error") == false)
							responseMessage = result.getString("error");

						if (listener != null) {
							listener.onRequestFailed(responseMessage, request);
						}
						cacheManager.sendDebugReport(responseMessage);
					} else if (result.isNull("errors") == false) {
						if (result.isNull("errors") == false) {
							responseMessage = result.getJSONObject("errors")
									.getString("error");
						}

						if (listener != null) {
							listener.onRequestFailed(responseMessage, request);
						}
						cacheManager.sendDebugReport(responseMessage);

					}
				} catch (Exception e) {
					cacheManager.sendDebugReport(e.toString());
					e.printStackTrace();
					AppLogger.logError(
							"MessageRequest:onRequestFinished Exception", e);
				}

				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = responseMessage;

				this.error = status;
			}
		}

		// Checked after both the success and failure handling, so a 401 reaching this callback
		// always schedules the logout.
		if (request.getResponse() != null
				&& request.getResponse().getStatusCode() == 401) {
			handler.sendEmptyMessage(unauthorizedWhat);
		}
	}

}

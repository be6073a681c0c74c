/*
 * Shows the global announcement list in a fragment, filled by a MessageDataSource adapter that
 * this class configures and then serves as its list and request delegate. onActivityCreated wires
 * the views and the host MainActivity's swipe-refresh layout and title bar, registers five
 * broadcast receivers, and starts a NetworkCheckTask. That task's result, delivered to
 * onNetworkChecked, either loads announcements from the network or fills the list from cached
 * JSON. Receivers post Handler messages that messageHandler dispatches by their what code. The
 * loading flag is shared with the adapter through isRefreshing and clearRefreshing, and onDestroy
 * unregisters the five receivers.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the adapter's delegate: the adapter reads the list view, footer switcher, see-more
 * button and message container through the getters at the end, and is handed this as its request
 * delegate.
 */
public class UIAnnouncementMessagesScreen extends Fragment implements
		ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {

	Context context;
	private ExtendedListView listView;
	private RelativeLayout loadingView;
	private EmptyListHelper screenHelper;
	/**
	 * Being static, it is shared by every instance of this class; openMessage clears it and then
	 * stores only the opened message, keyed by its id.
	 */
	public static HashMap selectedMessages = new HashMap();
	private MessageDataSource messageAdapter;
	private FrameLayout overlayFrame;
	private View progressView;
	/**
	 * Holds two children, seeMoreButton first and progressView second; code checks whether
	 * progressView is current to tell that a page load is in progress.
	 */
	private ViewSwitcher footerSwitcher;
	private NetworkCheckTask loadTask;
	private Message2 selectedMessage;
	private TibbrUtils listDataReader;
	RelativeLayout progressContainer;

	RelativeLayout customMessageContainer;

	Button seeMoreButton;
	/**
	 * Set true by loadAnnouncements and cleared before each paging load or by clearRefreshing;
	 * isRefreshing reports it to the adapter.
	 */
	boolean loading;

	private Button showNewMessagesButton;
	/**
	 * The what codes below are 3, 4, 2 and 5; handleMessage tells messages apart only by these
	 * values, so they must stay distinct.
	 */
	private int refreshWhat = 3;

	private int addMessageWhat = 4;
	protected int shareMessageWhat = 2;
	private int hideProgressWhat = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_messages, container, false);
		this.context = getActivity();
		listDataReader = new TibbrUtils(context);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 11 is the request code used when opening a message detail screen
		if (requestCode == 11) {
			if (data != null) {
				// A returned replyCount of 3 sets the opened row's count to 3 and redraws the
				// list; a missing extra yields -1, and the row is left as it is.
				int repliesCount = data.getIntExtra("replyCount", -1);
				if (selectedMessage != null && repliesCount >= 0) {
					selectedMessage.repliesCount = repliesCount;
					messageAdapter.notifyDataSetChanged();
				}
			} else if (selectedMessage != null) {
				selectedMessage.repliesCount = selectedMessage.repliesCount;
				messageAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showNewMessagesButton = (Button) getView().findViewById(
				com.tibco.tibbr.android.R.id.showNewMessages);
		// Hidden at start; a pull-to-refresh hides it again if it was shown.
		showNewMessagesButton.setVisibility(View.GONE);

		screenHelper = new EmptyListHelper(context);

		listView = (ExtendedListView) getView().findViewById(android.R.id.list);
		listView.setOnPositionChangedListener(this);

		loadingView = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loading_view_container);
		progressContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loadingContainer);
		// Shown by a refresh broadcast and hidden again when the adapter's request finishes or
		// fails.
		progressContainer.setVisibility(View.GONE);

		listView.setFocusable(true);

		listView.setClickable(true);

		// The lines after this cast context to MainActivity without a check, so the host activity
		// must be a MainActivity.
		AppSettings.setCurrentUrl(context.getResources().getString(
				com.tibco.tibbr.android.R.string.announcement_post_menu_title));

		((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		((MainActivity) context).refreshLayout.setColorSchemeResources(
				com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public,
				com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		((MainActivity) context).refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Adjusts the arc menu first if its overlay is open when the user pulls to
						// refresh.
						if (overlayFrame.getVisibility() == View.VISIBLE) {
							((MainActivity) context).adjustArcMenuLayout();
						}

						ConnectivityManager connectivityManager = (ConnectivityManager) context
								.getSystemService(context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetworkInfo = connectivityManager
								.getActiveNetworkInfo();
						// With no active network, both refresh indicators are stopped and a toast
						// is shown; returning here skips the load, so the list keeps its current
						// rows.
						if (activeNetworkInfo == null) {
							listView.onRefreshComplete();
							((MainActivity) context).refreshLayout
									.setRefreshing(false);
							Toast.makeText(
									context,
									context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (showNewMessagesButton.getVisibility() == View.VISIBLE) {
							showNewMessagesButton.setVisibility(View.GONE);
						}
						loadAnnouncements();
					}
				});

		// Each receiver is registered with APP_BROADCAST_PERMISSION, so only broadcasters holding
		// that permission reach it.
		IntentFilter refreshfilter = new IntentFilter();
		refreshfilter.addAction("refreshmywall");
		context.registerReceiver(refreshReceiver, refreshfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter deletefilter = new IntentFilter();
		deletefilter.addAction("refreshmywallaftermessagedelete");
		context.registerReceiver(deleteReceiver, deletefilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter myWallFilter = new IntentFilter();
		myWallFilter
				.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");

		context.registerReceiver(myWallReceiver, myWallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addMessageReceiver, addFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter shareFilter = new IntentFilter();
		shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(shareReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Sets up the host's title bar for this screen: the title shows the announcement string,
		// the back and menu buttons are hidden, and the arc menu overlay starts hidden.
		if (context instanceof MainActivity) {

			overlayFrame = ((MainActivity) context).arcMenuLayout;
			overlayFrame.setVisibility(View.GONE);

			((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
			((MainActivity) context).hideNotificationBadge();
			((MainActivity) context).screenTitle.setVisibility(View.VISIBLE);
			((MainActivity) context).screenTitle.setText(context.getResources()
					.getString(com.tibco.tibbr.android.R.string.announcement_title));
			((MainActivity) context).menuBackButton.setVisibility(View.GONE);
			((MainActivity) context).menuBarContainer
					.setVisibility(View.VISIBLE);

			((MainActivity) context).menuButton.setVisibility(View.GONE);
		}

		customMessageContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		// The adapter starts with an empty list; the key, list type and sender filter set below
		// tell it which messages to load, and the scroll handler compares its listType against the
		// same string.
		ArrayList<Message2> messages = new ArrayList<Message2>();
		messageAdapter = new MessageDataSource(context,
				com.tibco.tibbr.android.R.layout.list_row_messages_new, messages, -1, -1, -1, this);
		messageAdapter.isRefreshing = false;
		messageAdapter.listKey = "loadMessages";
		messageAdapter.requestDelegate = this;
		messageAdapter.setNotifyOnChange(true);
		messageAdapter.listType = "TIBBR_GLOBAL_ANNOUNCEMENT";
		messageAdapter.senderFilter = "ANNOUNCEMENTMESSAGES";

		seeMoreButton = (Button) View.inflate(context,
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");

		progressView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
		progressView.setTag("progress");

		// Added as a non-selectable footer, so tapping it does not reach itemClickListener.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(progressView);

		seeMoreButton.setOnClickListener(seeMoreListener);

		listView.addFooterView(footerSwitcher, null, false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// The loading view is shown while the adapter has no rows.
		listView.setEmptyView(loadingView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Schedules an arc menu refresh only when a finger-driven scroll starts while the
				// overlay is open.
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState
						&& overlayFrame.getVisibility() == View.VISIBLE) {
					((MainActivity) context).scheduleArcMenuRefresh();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Paging is checked only after the list has more than 15 rows, counting the
				// footer.
				if (totalItemCount > 15
						&& messageAdapter != null) {
					// With totalItemCount 20 and lastSortId 18, this branch runs: the footer shows
					// the see-more button with the no-more-announcements text, and the progress
					// view is swapped back out.
					if (messageAdapter.lastSortId == totalItemCount - 2) {

						seeMoreButton.setVisibility(View.VISIBLE);

						if (messageAdapter.listType
								.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
							seeMoreButton
									.setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
						}
						if (footerSwitcher.getCurrentView() == progressView) {
							footerSwitcher.showPrevious();
						}
					} else {
						// Reached the last row: load the next page unless one is already loading
						if (((listView.getLastVisiblePosition() + 1 == totalItemCount) && (listView
								.getLastVisiblePosition() + 2 != messageAdapter.lastSortId))
								&& footerSwitcher.getCurrentView() != progressView) {
							// The flag is cleared so isRefreshing is false while this page is
							// appended; for example, with 20 rows and the last visible position
							// 19, the load starts unless lastSortId is 21 or the progress footer
							// is already showing.
							loading = false;
							messageAdapter.loadMessages(true);
						}
					}
				}
			}
		});

		// The network check runs asynchronously; its result drives the first load through
		// onNetworkChecked.
		loadTask = new NetworkCheckTask(this, context);
		loadTask.execute(new Object[0]);
	}

	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears loading and asks the adapter for the next page, the same as reaching the
			// bottom while scrolling.
			loading = false;
			messageAdapter.loadMessages(true);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			openMessage(position, false);
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Forwards the refresh to messageHandler, which shows the progress container and
			// reloads the list.
			Message refreshMessage = new Message();
			refreshMessage.what = refreshWhat;
			messageHandler.sendMessage(refreshMessage);
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes selectedMessage, the row most recently opened through openMessage.
			messageAdapter.remove(selectedMessage);
			listView.invalidate();
			if (messageAdapter != null) {
				// When the last row is gone, the loading empty view is hidden and the list stays
				// visible, so its footer button can show the no-messages text.
				if (messageAdapter.self.isEmpty()) {

					getListView().getEmptyView().setVisibility(View.GONE);
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));

					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(context
							.getString(com.tibco.tibbr.android.R.string.no_messages_text));
					customMessageContainer.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}

			}
		}
	};

	private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows from the adapter's current data; nothing is loaded.
			messageAdapter.notifyDataSetChanged();
		}
	};

	private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Message addMessage = new Message();
			addMessage.what = addMessageWhat;

			Bundle extras = intent.getExtras();
			// Drops intents that carry no extras or whose messageModel extra is not a Message2.
			if (extras == null || !(extras.get("messageModel") instanceof Message2)) {
				return;
			}
			Message2 postMessageItem = (Message2) extras.get("messageModel");
			addMessage.obj = postMessageItem;
			messageHandler.sendMessage(addMessage);
		}
	};

	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		private Message2 sharedMessage;

		@Override
		public void onReceive(Context context, Intent intent) {

			Message refreshMessage = new Message();
			refreshMessage.what = shareMessageWhat;

			// Looks up the shared message in MessagePostTask.messageCache by id, with 0 used when
			// the extra is absent, and has the handler insert it at the top.
			int messageId = intent.getIntExtra("messageId", 0);
			sharedMessage = (Message2) MessagePostTask.messageCache.get(messageId);
			refreshMessage.obj = sharedMessage;
			messageHandler.sendMessage(refreshMessage);
		}

	};

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Refresh shows the progress container and reloads; add and share both insert msg.obj
			// at position 0; hideProgress hides the progress container.
			if (msg.what == refreshWhat) {
				progressContainer.setVisibility(View.VISIBLE);
				progressContainer.bringToFront();

				loadAnnouncements();

			} else if (msg.what == addMessageWhat) {
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == shareMessageWhat) {
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == hideProgressWhat) {
				progressContainer.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unregisters the same five receivers that onActivityCreated registered; unregisterReceiver
	 * throws IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(refreshReceiver);
		context.unregisterReceiver(myWallReceiver);
		context.unregisterReceiver(deleteReceiver);
		context.unregisterReceiver(addMessageReceiver);
		context.unregisterReceiver(shareReceiver);
	}

	/**
	 * Sets the adapter on the list again and asks it for a full load rather than the next page;
	 * loading stays true until the adapter calls clearRefreshing or a paging load clears it.
	 */
	private void loadAnnouncements() {
		loading = true;
		listView.setAdapter(messageAdapter);
		messageAdapter.loadMessages(false);
	}

	public void openMessage(int position, boolean isReplyContainerOpened) {
		// The item comes from the list's own adapter; the footer is not selectable, so a tap
		// should only yield message rows.
		selectedMessage = (Message2) getListView().getAdapter().getItem(
				position);

		if (overlayFrame.getVisibility() == View.VISIBLE) {
			((MainActivity) context).adjustArcMenuLayout();
		}

		if (selectedMessage != null) {

			// Query messages open UIQueryMessageDetailScreen, and all other types open
			// UIReplyScreen; both branches first mark the message read, zero its flags and record
			// it in selectedMessages.
			if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id, selectedMessage);

				Intent i = new Intent(context, UIReplyScreen.class);
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				bundle.putBoolean("isOpenReplyContainer",
						isReplyContainerOpened);
				bundle.putInt("messageId", selectedMessage.id);

				bundle.putString("screen", "UIANNOUNCEMENTMESSAGESSCREEN");
				i.putExtras(bundle);

				// The request code 11 makes the result come back through onActivityResult, which
				// updates this message's reply count.
				startActivityForResult(i, 11);

				HashMap parameters = new HashMap();
				parameters.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));

				AppSettings.getInstance();

			} else {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id, selectedMessage);

				Intent i = new Intent(context, UIQueryMessageDetailScreen.class);
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				bundle.putInt("messageId", selectedMessage.id);
				bundle.putBoolean("isOpenReplyContainer",
						isReplyContainerOpened);

				bundle.putString("screen", "UIANNOUNCEMENTMESSAGESSCREEN");
				i.putExtras(bundle);

				startActivityForResult(i, 11);

				HashMap parameters = new HashMap();
				parameters.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));

				AppSettings.getInstance();
			}
		}
	}

	@Override
	public void onPositionChanged(ExtendedListView listView, int position,
			View scrollBarPanel) {

		// Delegates updating the scroll-bar panel for the new position to TibbrUtils.
		listDataReader.updateScrollerItem(listView, position, scrollBarPanel);
	}

	@Override
	public void onNetworkChecked(Object value) {
		// Records the connection state in NetworkState before choosing between a network load and
		// the cache.
		if (value.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			loadAnnouncements();
		} else {
			NetworkState.isConnected = false;

			// Offline: show the cached announcements, if any
			ArrayList<JSONObject> cachedAnnouncement = listDataReader
					.listCachedResponses(AppConstants.cacheDirectory
							+ "/.announcement");

			if (cachedAnnouncement != null) {
				listView.setAdapter(messageAdapter);
				// Iterating from the end adds the last cached response first, so cached entries a,
				// b, c appear as c, b, a.
				for (int i = cachedAnnouncement.size() - 1; i >= 0; i--) {
					JSONObject json = cachedAnnouncement.get(i);
					Message2 annoucement = new Message2(json, context);
					messageAdapter.add(annoucement);
				}
			} else {
				// With no cache, the spinner and list are hidden and the custom message container
				// is shown instead.
				loadingView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// Both the finish and fail callbacks post hideProgressWhat, so the progress container is
		// hidden on either outcome.
		messageHandler.sendEmptyMessage(hideProgressWhat);
	}

	@Override
	public void onRequestFailed(Object data, IURLRequest request) {
		messageHandler.sendEmptyMessage(hideProgressWhat);
	}

	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public boolean isRefreshing() {
		// Reports the loading flag, which is true only between loadAnnouncements and the next
		// clear.
		return loading;
	}

	@Override
	public void clearRefreshing() {
		this.loading = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public ListView getListView() {
		return listView;
	}
}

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
import android.widget.TextView;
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
 * 
 * This is the class implementation for the Favorites screen. This
 * screen retrieves and displays list of messages that have been marked as a
 * favorite by the logged in user.
 * 
 * 
 */
public class UIStarredMessagesScreen extends Fragment implements ExtendedListView.OnPositionChangedListener,
		IListDelegate, INetChecker, IRequestDelegate {
	/**
	 * Stores selected messages against their message IDs.
	 */
	public static HashMap selectedMessages = new HashMap();

	/**
	 * Button for showing new messages.
	 */
	public Button showNewMessagesButton;

	/**
	 * Context for this screen.
	 */
	Context context;

	/**
	 * Helper for list.
	 */
	private TibbrUtils listHelper;

	/**
	 * Extended list view for the starred messages.
	 */
	private ExtendedListView listView;

	/*
	 * Constants for handling refresh.
	 */
	private int refreshWhat = 3;

	/**
	 * Constant for handling a newly posted message.
	 */
	private int moreMessagesWhat = 4;

	/**
	 * Must differ from refreshWhat (3) and moreMessagesWhat (4). handleMessage dispatches on these
	 * values in turn, so a duplicate would route messages into the earlier branch.
	 */
	protected int updateMessageWhat = 2;

	/**
	 * Data source for the messages.
	 */
	private MessageDataSource messageAdapter;

	/**
	 * Broadcast receiver handling the broadcast for submitted share message's.
	 */
	private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {

		private Message2 receivedMessage;

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Receivers never touch the adapter directly. They post to messageHandler, and list
			// changes happen in handleMessage.
			Message message1 = new Message();
			message1.what = updateMessageWhat;
			// messageId defaults to 0 when the intent lacks the extra. Whatever the cache holds
			// for that id is posted to the handler and inserted at the top of the list.
			int id = intent.getIntExtra("messageId", 0);
			receivedMessage = (Message2) MessagePostTask.messageCache.get(id);
			message1.obj = receivedMessage;
			messageHandler.sendMessage(message1);
		}
	};

	/**
	 * Footer button for loading more messages.
	 */
	Button seeMoreButton;

	/**
	 * Currently selected message.
	 */
	private Message2 selectedMessage;

	/**
	 * Helper for the empty list view.
	 */
	private EmptyListHelper messageHelper;

	/**
	 * Container of loading view.
	 */
	private RelativeLayout loadingViewContainer;

	/**
	 * Loading view shown in the list footer.
	 */
	private View loadingFooter;

	/**
	 * Container of loading view.
	 */
	private RelativeLayout loadingContainer;

	/**
	 * Loading text.
	 */
	private TextView loadingText;

	/**
	 * Switches the list footer between the see more button and the loading
	 * view.
	 */
	private ViewSwitcher footerSwitcher;

	/**
	 * Listener for the see more messages button.
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			loaded = false;
			messageAdapter.loadMessages(true);
		}
	};

	/**
	 * When the list view item is clicked.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			openMessage(position, false);
		}
	};

	/**
	 * Boolean for list loaded.
	 */
	boolean loaded;

	/**
	 * Relative layout object which holds the customise message.
	 */
	RelativeLayout customMessageContainer;

	/**
	 * Frame layout object which holds the content of this screen.
	 */
	private FrameLayout contentFrame;

	/**
	 * Handles broadcast for refresh list.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message1 = new Message();
			message1.what = refreshWhat;
			messageHandler.sendMessage(message1);
		}
	};

	private NetworkCheckTask loadTask;

	/**
	 * Handles broadcast for deleting an message from the list.
	 */
	private BroadcastReceiver messageDeleteReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// selectedMessage is the message last opened through openMessage, so that is the one
			// removed here.
			messageAdapter.remove(selectedMessage);
			listView.invalidate();
			// Once the list is empty, the empty view (the loading container) is hidden and the
			// footer button shows the no-messages text. This way an emptied list does not look
			// like it is still loading.
			if (messageAdapter != null && messageAdapter.self.isEmpty()) {
				getListView().getEmptyView().setVisibility(
						RelativeLayout.GONE);
				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton.setText(context
						.getString(com.tibco.tibbr.android.R.string.no_messages_text));
				customMessageContainer.setVisibility(RelativeLayout.GONE);
				getListView().setVisibility(ListView.VISIBLE);
			}
		}
	};

	/**
	 * Handles broadcast for refreshing my wall.
	 */
	private BroadcastReceiver myWallRefreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			messageAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Add the post broadcast message receiver.
	 */
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {

		/*
		 * Add message to the list.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = moreMessagesWhat;
			message.obj = (Message2) intent.getExtras().get("messageModel");
			messageHandler.sendMessage(message);
		}
	};

	/**
	 * Handles the result of the network check; falls back to the cached
	 * starred messages when there is no connection.
	 */
	@Override
	public final void onNetworkChecked(Object status) {
		// Any status other than NETOK is treated as offline. The screen then shows only what is
		// cached under cacheDirectory + "/.starred".
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			reloadStarredMessages();
		} else {
			NetworkState.isConnected = false;
			ArrayList<JSONObject> messagesObject = listHelper
					.listCachedResponses(AppConstants.cacheDirectory
							+ "/.starred");
			if (messagesObject != null) {
				listView.setAdapter(messageAdapter);
				// Walks the cached responses from last to first, so the adapter holds them in the
				// reverse of the order listCachedResponses returned them.
				for (int i = messagesObject.size() - 1; i >= 0; --i) {
					Message2 message = new Message2(messagesObject
							.get(i), context);
					messageAdapter.add(message);
				}
			} else {
				// No cache at all: hide the loading view and the list, and show only the custom
				// message container.
				loadingViewContainer.setVisibility(RelativeLayout.GONE);
				listView.setVisibility(ListView.GONE);
				customMessageContainer
						.setVisibility(RelativeLayout.VISIBLE);
			}

		}

	}

	/**
	 * Reloads STARRED Posts.
	 */
	private void reloadStarredMessages() {
		// A full reload marks the list loaded before calling loadMessages(false). Footer and
		// scroll loads clear the flag before loadMessages(true). isRefreshing() exposes the flag to
		// the adapter, which receives this screen as its delegate.
		loaded = true;
		listView.setAdapter(messageAdapter);
		messageAdapter.loadMessages(false);
	}

	/**
	 * Inflates the view.
	 * 
	 * @param inflater
	 *            {@link LayoutInflater}
	 * @param container
	 *            {@link ViewGroup}
	 * @param savedInstanceState
	 *            {@link Bundle}
	 * @return {@link View}
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.list_messages, container, false);

		context = getActivity();

		// listHelper must exist before onNetCheckResult or scroll callbacks run, because both use
		// it.
		listHelper = new TibbrUtils(context);
		return v;
	}

	/**
	 * Handles the different messages from different views.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == refreshWhat) {
				loaded = true;
				listView.setAdapter(messageAdapter);
				messageAdapter.loadMessages(false);
			} else if (msg.what == moreMessagesWhat) {
				boolean wasEmpty = messageAdapter.isEmpty();
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
				// The footer is reconfigured only when this row is the first and no page load is
				// showing. The button then reads "no more messages" and is made non-clickable, so
				// tapping it starts no load.
				if (wasEmpty && !messageAdapter.isEmpty()
						&& footerSwitcher.getCurrentView() != loadingFooter) {
					messageAdapter.listDelegate.getListView().getEmptyView()
							.setVisibility(RelativeLayout.GONE);
					messageAdapter.listDelegate.getSeeMoreButton()
							.setVisibility(View.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton().setText(
							context.getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
					messageAdapter.listDelegate.getCustomMessageContainer()
							.setVisibility(RelativeLayout.GONE);
					messageAdapter.listDelegate.getListView().setVisibility(
							ListView.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton()
							.setClickable(false);
				}
			} else if (msg.what == updateMessageWhat) {
				// A shared message is only inserted at the top. The footer state is left as it is.
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Active Activity result of this screen.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 is the one openMessage passes to startActivityForResult. replyCount
		// defaults to -1, so a missing or negative count leaves repliesCount unchanged.
		if (requestCode == 11) {
			if (data != null) {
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

	/**
	 * Opens the message at the given position.
	 */
	public final void openMessage(int position, boolean isOpenReplyContainer) {
		// Reads the item through the list view's adapter, the same adapter whose positions
		// onItemClick reports.
		selectedMessage = (Message2) getListView()
				.getAdapter().getItem(position);
		if (contentFrame.getVisibility() == View.VISIBLE) {
			((MainActivity) context)
					.adjustArcMenuLayout();
		}
		if (selectedMessage != null) {
			// Messages of type "query" open UIQueryMessageDetailScreen and all others open
			// UIReplyScreen. Both paths mark the message read and zero its flags first.
			if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				// selectedMessages is static and shared by every instance. Clearing before put
				// leaves the opened message as its only entry.
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id,
						selectedMessage);
				Intent i = new Intent(context, UIReplyScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", position);
				b.putInt("messageId", selectedMessage.id);
				b.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
				b.putString("screen", "UISTARREDMESSAGESSCREEN");
				i.putExtras(b);
				// The screen name and position are passed along with request code 11, which
				// onActivityResult matches.
				startActivityForResult(i, 11);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();
			} else {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id,
						selectedMessage);
				Intent i = new Intent(context,
						UIQueryMessageDetailScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", position);
				b.putInt("messageId", selectedMessage.id);
				b.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
				b.putString("screen", "UISTARREDMESSAGESSCREEN");
				i.putExtras(b);
				startActivityForResult(i, 11);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();
			}
		}
	}

	/**
	 * Adjusts the position when there is a scroll.
	 */
	@Override
	public final void onPositionChanged(ExtendedListView listView, int position,
			View scrollBarPanel) {
		listHelper.updateScrollerItem(listView, position, scrollBarPanel);
	}

	/**
	 * Executes after inflate is done.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle}.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize all the views
		showNewMessagesButton = (Button) getView().findViewById(
				com.tibco.tibbr.android.R.id.showNewMessages);
		showNewMessagesButton.setVisibility(Button.GONE);

		messageHelper = new EmptyListHelper(context);
		listView = (ExtendedListView) getView().findViewById(
				android.R.id.list);
		listView.setOnPositionChangedListener(this);

		loadingViewContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loading_view_container);

		loadingContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loadingContainer);
		loadingText = (TextView) getView().findViewById(
				com.tibco.tibbr.android.R.id.loadingText);
		loadingContainer.setVisibility(RelativeLayout.GONE);
		listView.setFocusable(true);
		listView.setClickable(true);
		AppSettings.setCurrentUrl(context.getResources()
				.getString(com.tibco.tibbr.android.R.string.starred_post_menu_title));
		((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);

		((MainActivity) context).refreshLayout.setColorSchemeResources(
				com.tibco.tibbr.android.R.color.green_event,
				com.tibco.tibbr.android.R.color.blue_public,
				com.tibco.tibbr.android.R.color.grey_black,
				com.tibco.tibbr.android.R.color.orange_notification);

		((MainActivity) context).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				if (contentFrame.getVisibility() == View.VISIBLE) {
					((MainActivity) context).adjustArcMenuLayout();
				}
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// A null active network means no connection. The refresh spinner is stopped and a
				// toast is shown, and no reload is attempted.
				if (activeNetwork == null) {
					listView.onRefreshComplete();
					((MainActivity) context).refreshLayout.setRefreshing(false);
					Toast.makeText(context, context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
				} else {
					// The new-messages button is hidden before a full reload so it does not remain
					// over the refreshed list.
					if (showNewMessagesButton.getVisibility() == View.VISIBLE) {
						showNewMessagesButton.setVisibility(View.GONE);
					}
					reloadStarredMessages();
				}
			}
		});

		/*
		 * Register the broadcast receiver to refresh the screen when
		 * broadcasted.
		 */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refreshmywall");
		context.registerReceiver(refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Register the broadcast receiver to refresh the screen when
		// broadcasted.
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("refreshmywallaftermessagedelete");
		context.registerReceiver(messageDeleteReceiver, intentFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Register the broadcast receiver to refresh the screen.
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2
				.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		context.registerReceiver(myWallRefreshReceiver, intentFilter2, AppConstants.APP_BROADCAST_PERMISSION, null);

		/*
		 * Add sharePost message receiver register.
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(sharePostReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		/* Add Post message receiver register. */
		IntentFilter addPost = new IntentFilter();
		addPost.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addPostReceiver, addPost, AppConstants.APP_BROADCAST_PERMISSION, null);

		// set visibility
		if (context instanceof MainActivity) {
			contentFrame = ((MainActivity) context)
					.arcMenuLayout;
			contentFrame.setVisibility(View.VISIBLE);
			((MainActivity) context)
					.titleLayout
					.setVisibility(View.VISIBLE);
			((MainActivity) context).showNotificationBadge();
			((MainActivity) context).screenTitle.setText("");
			((MainActivity) context).menuBackButton.setVisibility(View.GONE);
			((MainActivity) context).menuButton.setVisibility(View.GONE);
			((MainActivity) context).menuBarContainer
					.setVisibility(View.VISIBLE);
		}

		customMessageContainer = (RelativeLayout) getView()
				.findViewById(
						com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(RelativeLayout.GONE);
		// Brought to front so the container draws above the list when made visible.
		customMessageContainer.bringToFront();

		ArrayList<Message2> list = new ArrayList<Message2>();

		messageAdapter = new MessageDataSource(context,
				com.tibco.tibbr.android.R.layout.list_row_messages_new, list, -1, -1, -1, this);

		// The adapter is configured before the network check starts, so loadMessages sees these
		// values on its first call.
		messageAdapter.isRefreshing = false;
		messageAdapter.listKey = "loadMessages";
		messageAdapter.requestDelegate = this;

		/*
		 * Notify the adapter when the list is being updated.
		 */
		messageAdapter.setNotifyOnChange(true);

		messageAdapter.listType = "TIBBR_MESSAGES";
		messageAdapter.filterType = -911;
		messageAdapter.senderFilter = "STARREDMESSAGES";

		seeMoreButton = (Button) View.inflate(context,
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");
		loadingFooter = View
				.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
		loadingFooter.setTag("progress");

		// Order matters. seeMoreButton is child 0 and loadingFooter is child 1, so showPrevious()
		// in the scroll listener always returns from the loading view to the button.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		seeMoreButton.setOnClickListener(seeMoreClickListener);

		/*
		 * Set the empty view.
		 */
		listView.addFooterView(footerSwitcher, null, false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The loading container doubles as the empty view, so it shows whenever the adapter has no
		// rows.
		listView.setEmptyView(loadingViewContainer);

		/*
		 * Set on scroll listener to listview to handle activates when list view
		 * is on scroll.
		 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public final void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Paging is only considered once totalItemCount exceeds 15. When lastSortId equals
				// totalItemCount - 2 the list is treated as fully loaded; for example, with 20
				// rows counted, a lastSortId of 18 stops further loading and shows the end-of-list
				// text.
				if (totalItemCount > 15 && messageAdapter != null) {
					if (messageAdapter.lastSortId == totalItemCount - 2) {
						seeMoreButton.setVisibility(View.VISIBLE);

						/*
						 * Reset the seeMore button text as non responsive
						 * button.
						 */
						if (messageAdapter.listType
								.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
							seeMoreButton
									.setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
						} else {
							seeMoreButton
									.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
						}

						/*
						 * Switch back from the loading view to the button.
						 */
						if (footerSwitcher.getCurrentView() == loadingFooter) {
							footerSwitcher.showPrevious();
						}
					} else if (listView.getLastVisiblePosition() + 1 == totalItemCount
							&& listView.getLastVisiblePosition() + 2 != messageAdapter.lastSortId
							&& footerSwitcher.getCurrentView() != loadingFooter) {
						loaded = false;
						messageAdapter.loadMessages(true);
					}

				}
			}

			@Override
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// The arc menu refresh is scheduled only when a touch scroll starts, not on fling
				// or idle.
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					if (contentFrame.getVisibility() == View.VISIBLE) {
						((MainActivity) context).scheduleArcMenuRefresh();
					}
				}
			}

		});

		// The check result arrives in onNetCheckResult, which chooses between a live load and the
		// cached list.
		loadTask = new NetworkCheckTask(this, context);
		loadTask.execute(new Object[0]);

	}

	@Override
	public final void onDestroy() {
		// These five unregister calls pair with the five registerReceiver calls in c(). Android
		// throws IllegalArgumentException for a receiver that is not registered, so the two sets
		// must change together.
		super.onDestroy();

		/*
		 * Unregister the receivers.
		 */
		context.unregisterReceiver(refreshReceiver);
		context.unregisterReceiver(myWallRefreshReceiver);
		context.unregisterReceiver(messageDeleteReceiver);
		context.unregisterReceiver(addPostReceiver);
		context.unregisterReceiver(sharePostReceiver);
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	/**
	 * Handles result form request failed.
	 * 
	 * @param error
	 *            {@link Object}
	 * @param request
	 *            {@link IURLRequest}
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
	};

	/**
	 * After request finished.
	 * 
	 * @param request
	 *            {@link IURLRequest}
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
	};

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public ListView getListView() {
		return listView;
	}

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public final boolean isRefreshing() {
		return loaded;
	}

	@Override
	public final void clearRefreshing() {
		loaded = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

}

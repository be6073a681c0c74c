/*
 * Displays the VIP message list inside the host activity's layout. It can fill the list from the
 * server or from cached JSON files, depending on a network check started in onActivityCreated.
 * That method also finds the views in the activity, builds a MessageDataSource with VIP filter
 * settings, adds a footer switcher and registers five broadcast receivers. The receivers route
 * list changes through messageHandler as codes 2, 3 and 4. The loaded flag is shared with the
 * adapter through isRefreshing and clearRefreshing: a full reload sets it true and loading another
 * page sets it false. onCreateView must run first because it stores the context every later step
 * uses.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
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
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.ActionMarker;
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
 * Acts as the adapter's list delegate, exposing the list, the see-more button, the footer switcher
 * and the custom message container. It also receives the network check result through
 * onNetworkChecked.
 */
public class UIVIPMessagesScreen extends Fragment implements
		ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {

	private ExtendedListView listView;
	public MessageDataSource adapter;
	private RelativeLayout loadingViewContainer;
	private FrameLayout mainContainer;
	private Button showNewMessagesButton;
	private TibbrUtils fileHelper;
	Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View progressView;
	RelativeLayout customMessageContainer;
	private EmptyListHelper helper;
	private RelativeLayout loadingContainer;
	private Message2 selectedMessage;
	private ActionMarker host;
	/**
	 * Static, so one map serves every instance; openMessage clears it and leaves only the opened
	 * message, keyed by its id.
	 */
	public static HashMap messagesById = new HashMap();
	private NetworkCheckTask messageLoader;
	/**
	 * True while a full reload is in progress and false before another page is requested; callers
	 * read it through isRefreshing.
	 */
	boolean loaded;

	// Codes of the messages posted to messageHandler
	private int adapterReadyWhat = 3;
	private int messageUpdateWhat = 4;
	Context context;
	/**
	 * The three codes must stay distinct because handleMessage picks a branch by equality alone.
	 */
	protected int messageReceivedWhat = 2;

	/**
	 * Passing true asks the adapter for the next page rather than a fresh list; loaded is cleared
	 * first so isRefreshing reports a page load.
	 */
	private View.OnClickListener seeMoreListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			loaded = false;
			adapter.loadMessages(true);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			openMessage(index, false);
		}
	};

	/**
	 * Runs through messageHandler as adapterReadyWhat, which repeats the steps of reloadMessages.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context1, Intent intent) {
			Message message = new Message();
			message.what = adapterReadyWhat;
			messageHandler.sendMessage(message);
		}
	};

	
	
	/**
	 * Setting the adapter again before loadMessages(false) re-attaches the list; loaded is set
	 * first so the adapter sees a refresh in progress while it loads.
	 */
	private void reloadMessages() {
		loaded = true;
		listView.setAdapter(adapter);
		adapter.loadMessages(false);
	}

	/**
	 * Removes selectedMessage, the message last opened through openMessage. If that empties the
	 * list, the loading empty view is hidden and the footer button shows the no-messages text
	 * instead.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			adapter.remove(selectedMessage);
			listView.invalidate();
			if (adapter != null && adapter.self.isEmpty()) {
				getListView().getEmptyView().setVisibility(View.GONE);
				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton.setText(getString(R.string.no_messages_text));
				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton.setText(context
						.getString(R.string.no_messages_text));

				customMessageContainer.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);

			}
		}
	};

	private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Expects a Message2 under the "messageModel" extra and queues it to be inserted at the top of
	 * the list.
	 */
	private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Message message1 = new Message();
			message1.what = messageUpdateWhat;
			message1.obj = (Message2) intent.getExtras().get("messageModel");
			messageHandler.sendMessage(message1);
		}

	};

	/**
	 * Looks the message up in MessagePostTask.messageCache by the int "messageId" extra, which
	 * reads as 0 when the extra is absent.
	 */
	private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {
		private Message2 sharedMessage;

		public void onReceive(Context context, Intent intent) {
			Message message1 = new Message();
			message1.what = messageReceivedWhat;
			int messageId = intent.getIntExtra("messageId", 0);
			sharedMessage = (Message2) MessagePostTask.messageCache
					.get(messageId);
			message1.obj = sharedMessage;
			messageHandler.sendMessage(message1);
		}
	};

	/**
	 * Dispatches on message.what: a full reload, an inserted message with empty-state handling, or
	 * an inserted shared message.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == adapterReadyWhat) {
				loaded = true;
				listView.setAdapter(adapter);
				adapter.loadMessages(false);
			} else if (message.what == messageUpdateWhat) {
				// wasEmpty is read before the insert, so the block below runs only when the list
				// goes from empty to non-empty. For example, if the list is empty and the footer
				// shows the see-more button, one added message hides the empty view and shows an
				// unclickable "no more messages" button.
				boolean wasEmpty = adapter.isEmpty();
				adapter.insertItem(message.obj, 0);
				adapter.notifyDataSetChanged();
				if (wasEmpty && !(adapter.isEmpty())
						&& footerSwitcher.getCurrentView() != progressView) {

					// These views are reached through the adapter's delegate rather than through
					// this fragment's own fields.
					adapter.listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
					adapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
					adapter.listDelegate.getSeeMoreButton().setText(
							context.getString(R.string.no_more_messages_text));

					adapter.listDelegate.getCustomMessageContainer()
							.setVisibility(View.GONE);

					adapter.listDelegate.getListView().setVisibility(View.VISIBLE);
					adapter.listDelegate.getSeeMoreButton().setClickable(false);
				}
			} else if (message.what == messageReceivedWhat) {
				// Shared messages go to the top without the empty-list handling that added
				// messages get.
				adapter.insertItem(message.obj, 0);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The context stored here is used by onActivityCreated, the receivers and the handler, so
	 * those must not run before this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list_messages, container,
				false);
		context = getActivity();				
		fileHelper = new TibbrUtils(context);
		
		return rootView;
	}	

	/**
	 * Request code 11 matches both startActivityForResult calls in openMessage. A replyCount of -1
	 * (the default when the extra is missing) leaves the count unchanged; any value 0 or higher
	 * replaces it.
	 */
	public void onActivityResult(int requestCode, int resCode, Intent data) {
		super.onActivityResult(requestCode, resCode, data);
		if (requestCode == 11) {
			if (data != null) {
				int replyCount = data.getIntExtra("replyCount", -1);
				if (selectedMessage != null && replyCount >= 0) {
					selectedMessage.repliesCount = replyCount;
					adapter.notifyDataSetChanged();
				}
			} else {
				if (selectedMessage != null) {
					selectedMessage.repliesCount = selectedMessage.repliesCount;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks up the message at the clicked list position and marks it read. Messages of type
	 * "query" open UIQueryMessageDetailScreen and all others open UIReplyScreen. Both screens
	 * receive the position, the id, the reply flag and the screen tag "UIVIPMESSAGES".
	 */
	public void openMessage(int msgIndex, boolean showReply) {

		selectedMessage = (Message2) listView.getAdapter().getItem(msgIndex);
		if (mainContainer.getVisibility() == View.VISIBLE) {
			((MainActivity) context).adjustArcMenuLayout();
		}
		if (selectedMessage != null) {
			// The triple negation reduces to a single one, so this branch takes every type except
			// "query", compared ignoring case.
			if (!!!(selectedMessage.messageType.equalsIgnoreCase("query"))) {

				selectedMessage.readState = "read";
				selectedMessage.flags = 0;

				messagesById.clear();
				messagesById.put(selectedMessage.id, selectedMessage);

				Intent intent = new Intent(context, UIReplyScreen.class);
				Bundle bundle = new Bundle();
				bundle.putInt("position", msgIndex);
				bundle.putBoolean("isOpenReplyContainer", showReply);
				bundle.putInt("messageId", selectedMessage.id);
				bundle.putString("screen", "UIVIPMESSAGES");
				intent.putExtras(bundle);
				startActivityForResult(intent, 11);

				HashMap params = new HashMap();
				params.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();

			} else {

				selectedMessage.readState = "read";
				selectedMessage.flags = 0;

				messagesById.clear();
				messagesById.put(selectedMessage.id, selectedMessage);

				Intent intent = new Intent(context,
						UIQueryMessageDetailScreen.class);
				Bundle extras = new Bundle();
				extras.putInt("position", msgIndex);
				extras.putInt("messageId", selectedMessage.id);
				extras.putBoolean("isOpenReplyContainer", showReply);
				extras.putString("screen", "UIVIPMESSAGES");
				intent.putExtras(extras);
				startActivityForResult(intent, 11);

				HashMap params = new HashMap();
				params.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();
			}
		}

	}

	/**
	 * The host activity must implement ActionMarker, or this cast throws ClassCastException.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.host = (ActionMarker) activity;
	}

	/**
	 * Positioning of the scroll marker is handed to TibbrUtils.
	 */
	@Override
	public void onPositionChanged(ExtendedListView list, int index, View marker) {
		fileHelper.updateScrollerItem(list, index, marker);
	}

	/**
	 * NETOK marks the app online and reloads from the server. Otherwise the app is marked offline
	 * and cached responses are read from the ".vip" folder under the cache directory. They are
	 * added from last to first, so cached entries [a, b, c] enter the list as c, b, a. A null
	 * result shows the custom message container instead. An empty non-null list adds nothing, so
	 * the loading empty view stays visible.
	 */
	public void onNetworkChecked(Object param) {
		if (param.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;

			reloadMessages();

		} else {
			NetworkState.isConnected = false;

			ArrayList response = fileHelper
					.listCachedResponses(AppConstants.cacheDirectory + "/.vip");

			if (response != null) {
				listView.setAdapter(adapter);
				for (int index = response.size() - 1; index >= 0; index--) {
					Message2 message = new Message2(
							(JSONObject) response.get(index), context);
					adapter.add(message);

				}
			} else {
				loadingViewContainer.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Views are found through getActivity(), not through the inflated root view, so they must
	 * already be in the activity's hierarchy when this runs.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showNewMessagesButton = (Button) getActivity().findViewById(
				R.id.showNewMessages);
		showNewMessagesButton.setVisibility(View.GONE);

		helper = new EmptyListHelper(context);

		listView = (ExtendedListView) getActivity().findViewById(
				android.R.id.list);
		listView.setOnPositionChangedListener(this);
		loadingViewContainer = (RelativeLayout) getActivity().findViewById(
				R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getActivity().findViewById(
				R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		listView.setFocusable(true);
		listView.setClickable(true);
		AppSettings.setCurrentUrl(
				context.getResources().getString(
						R.string.vip_post_menu_title));
		((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.swipe_container);

		((MainActivity) context).refreshLayout.setColorSchemeResources(
				R.color.green_event, R.color.blue_public,
				R.color.grey_black, R.color.orange_notification);

		((MainActivity) context).refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					// A pull to refresh first closes the arc menu if it is open, then checks for
					// an active network.
					@Override
					public void onRefresh() {
						if (mainContainer.getVisibility() == View.VISIBLE) {
							((MainActivity)context).adjustArcMenuLayout();
						}
						ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = connectivityManager
								.getActiveNetworkInfo();
						// With no active network, both the list's and the swipe layout's refresh
						// indicators are stopped before the toast, so neither keeps spinning.
						if (activeNetInfo == null) {
							listView.onRefreshComplete();
							((MainActivity) context).refreshLayout
									.setRefreshing(false);
							Toast
									.makeText(
											context,
											context
													.getString(R.string.no_internet_connection_error_text),
											Toast.LENGTH_SHORT).show();
						} else {

							if (showNewMessagesButton.getVisibility() == View.VISIBLE) {
								showNewMessagesButton.setVisibility(View.GONE);
							}

							reloadMessages();
						}
					}
				});

		// Each receiver requires the app broadcast permission from senders, and each is
		// unregistered in onDestroyView.
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("refreshmywall");
		context.registerReceiver(refreshReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		filter1 = new IntentFilter();
		filter1.addAction("refreshmywallaftermessagedelete");
		context.registerReceiver(deleteReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		filter1 = new IntentFilter();
		filter1
				.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		context.registerReceiver(dataChangedReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		filter1 = new IntentFilter();
		filter1.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(shareMessageReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		filter1 = new IntentFilter();
		filter1.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addMessageReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		// mainContainer is assigned only here, and openMessage, onRefresh and onScrollStateChanged
		// all read its visibility afterwards.
		if (context instanceof MainActivity) {
			mainContainer = ((MainActivity) (context)).arcMenuLayout;
			mainContainer.setVisibility(android.view.View.VISIBLE);
			((MainActivity) (context)).titleLayout
					.setVisibility(android.view.View.VISIBLE);
			((MainActivity) (context)).menuBackButton
					.setVisibility(android.view.View.GONE);
			((MainActivity) (context)).menuButton
					.setVisibility(android.view.View.GONE);
			((MainActivity) (context)).menuBarContainer
					.setVisibility(android.view.View.VISIBLE);
			((MainActivity) (context)).showNotificationBadge();
			((MainActivity) (context)).screenTitle.setText("");
		}

		customMessageContainer = (RelativeLayout) getActivity().findViewById(
				R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		// The adapter starts empty and receives this fragment both as its list delegate and as its
		// request delegate; the fields set below select the VIP message list.
		ArrayList<Message2> messages = new ArrayList<Message2>();
		adapter = new MessageDataSource(context,
				R.layout.list_row_messages_new, messages, -1, -1, -1, this);
		adapter.isRefreshing = false;
		adapter.listKey = "loadMessages";
		adapter.requestDelegate = this;
		adapter.setNotifyOnChange(true);
		adapter.listType = "TIBBR_MESSAGES";
		adapter.filterType = -908;
		adapter.senderFilter = "VIPMESSAGES";

		seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more,
				null);
		seeMoreButton.setTag("seeMore");
		progressView = View.inflate(context, R.layout.view_loading, null);
		progressView.setTag("progress");

		// The see-more button is child 0 and the progress view is child 1, so showPrevious
		// switches from the progress view back to the button.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(progressView);
		seeMoreButton.setOnClickListener(seeMoreListener);

		// The footer is added as not selectable, so item clicks only report message rows.
		listView.addFooterView(footerSwitcher, null, false);

		listView.setOnItemClickListener(itemClickListener);
		// Mode 1 is ListView.CHOICE_MODE_SINGLE.
		listView.setChoiceMode(1);
		// The loading container serves as the empty view, so it stays visible until the first item
		// arrives.
		listView.setEmptyView(loadingViewContainer);
		listView.setOnScrollListener(new ListView.OnScrollListener() {
			public void onScroll(AbsListView paramAnonymousAbsListView,
					int paramAnonymousInt1, int paramAnonymousInt2,
					int paramAnonymousInt3) {
				// The last argument is the total item count, and nothing happens until it exceeds
				// 15. With 20 items and lastSortId 18, the end case shows the "no more" text and
				// switches back from progress. With 20 items, the last visible position at 19 and
				// lastSortId 30, 21 differs from 30, so the next page is requested unless a load
				// is already showing progress.
				if ((paramAnonymousInt3 > 15) && (adapter != null)) {
					if (adapter.lastSortId == paramAnonymousInt3 - 2) {
						seeMoreButton.setVisibility(View.VISIBLE);
						if (adapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
							seeMoreButton.setText(getString(R.string.no_more_annaouncements_text));
						} else {
							seeMoreButton.setText(getString(R.string.no_more_messages_text));
						}
						if (footerSwitcher.getCurrentView() == progressView)
							footerSwitcher.showPrevious();
					} else if (listView.getLastVisiblePosition() + 1 == paramAnonymousInt3) {
						if ((listView.getLastVisiblePosition() + 2 != adapter.lastSortId)
								&& (footerSwitcher.getCurrentView() != progressView)) {
							loaded = false;
							adapter.loadMessages(true);
						}
					}
				}				
			}

			public void onScrollStateChanged(
					AbsListView paramAnonymousAbsListView,
					int paramAnonymousInt) {				
				// When a touch-scroll starts while the arc menu container is visible, the activity
				// schedules a refresh of that menu.
				if ((AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == paramAnonymousInt)
						&& (mainContainer.getVisibility() == View.VISIBLE)) {
					((MainActivity) context).scheduleArcMenuRefresh();
				}
			}
		});

		// The task is given this fragment as its INetChecker, and its result arrives at
		// onNetworkChecked.
		messageLoader = new NetworkCheckTask(this, context);
		messageLoader.execute(new Object[0]);
		
	}
	
	/**
	 * All five receivers share one try block, so an exception from one call skips the calls after
	 * it and is only printed.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		try {
			context.unregisterReceiver(refreshReceiver);
			context.unregisterReceiver(dataChangedReceiver);
			context.unregisterReceiver(deleteReceiver);
			context.unregisterReceiver(addMessageReceiver);
			context.unregisterReceiver(shareMessageReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ListView getListView() {
		return listView;
	}

	public void onResume() {
		super.onResume(); 
	}

	public void onRequestFinished(IURLRequest urlRequest) {
	}

	public void onRequestFailed(Object jsonResponse, IURLRequest urlRequest) {
	}

	public void onPause() {
		super.onPause();
	}

	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/**
	 * Returns loaded, which is true from the start of a full reload until clearRefreshing or a
	 * page load resets it.
	 */
	public boolean isRefreshing() {
		return loaded;
	}

	public void clearRefreshing() {
		loaded = false;
	}

	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	

}

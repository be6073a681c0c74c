/*
 * Shows the signed-in user's notifications in a list. If a network check succeeds, they are
 * fetched from the combined API. If it fails, they are read from cached JSON responses in the
 * notification cache folder. onCreate builds the views, the footer switcher and the scroll and
 * swipe listeners, then starts a NetworkCheckTask whose callback, onNetworkChecked, picks the
 * online or cached path. NotificationAdapter receives this screen as its list, network and retry
 * delegate and pages results in. The scroll listener and the see-more button request further pages
 * and set isLoading, and onRetry clears it again. A request failure that mentions a missing peer
 * certificate goes through the handler to a dialog that either reloads or logs out.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.NotificationAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.request.NotificationLoader;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the list, network-check, request and retry callbacks so that NotificationLoader and
 * NotificationAdapter, which are both given this instance, can report back to the screen.
 */
public class UINotificationScreen extends ListActivity implements GestureOverlayView.OnGesturePerformedListener,
		IListDelegate, INetChecker, IRequestDelegate, Retryable {

	private NotificationAdapter notificationAdapter;
	ListView listView = null;

	private RelativeLayout loadingViewContainer;
	public RelativeLayout loadingContainer;

	private EmptyListHelper helper;
	/**
	 * Set true before each loadPage(true) so the scroll listener, which fires many times while
	 * scrolling, asks for the next page once; onRetry clears it.
	 */
	boolean isLoading;
	/**
	 * Exposed to the adapter through isRefreshing(); cleared before every next-page request and by
	 * clearRefreshing().
	 */
	boolean pendingMore = false;
	/**
	 * Closes this screen when the logout broadcast registered in onCreate arrives; it is
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context arg0, Intent arg1) {
			UINotificationScreen.this.finish();
		}
	};

	private RelativeLayout customMessageContainer;

	private View loadingView;

	private ViewSwitcher footerSwitcher;

	private Button seeMoreButton;
	Notification2 selectedNotification;

	/**
	 * OnItemClickListener used to start new activities when the respective
	 * listitem is clicked.
	 * 
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> listItems, View arg1, int arg2, long arg3) {

			// The item is read through the ListView's own adapter, which wraps notificationAdapter
			// once a footer is added, so positions line up with the rows shown.
			selectedNotification = (Notification2) listItems.getAdapter().getItem(arg2);
			if (selectedNotification != null) {
				// The target is chosen in a fixed order, with -1 meaning absent: message, then
				// subject, then group. For example, messageId -1 with subjectId 42 opens the
				// subject wall for 42.
				if (selectedNotification.getMessageId() != -1) {
					Intent intent = new Intent(context, UINotificationPostLoadingScreen.class);
					intent.putExtra("Id", selectedNotification.getMessageId());
					// A type containing "Reply" anywhere in it marks the opened post as a reply.
					if (selectedNotification.type.contains("Reply")) {
						intent.putExtra("isReply", true);
					}
					context.startActivity(intent);
				} else if (selectedNotification.getSubjectId() != -1) {
					Intent intent = new Intent(context, UISubjectWallScreen.class);
					intent.putExtra("subjectId", selectedNotification.getSubjectId());
					context.startActivity(intent);
				} else if (selectedNotification.getGroupId() != -1) {
					Intent intent = new Intent(context, UIGroupScreen.class);
					intent.putExtra("subjectId", selectedNotification.getGroupId());
					context.startActivity(intent);
				}
			}
		}
	};

	/**
	 * The activity itself serves as context; fileUtils is built from it during field
	 * initialisation.
	 */
	Context context = this;
	TibbrUtils fileUtils = new TibbrUtils(context);

	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same bookkeeping as the scroll trigger: clear pendingMore and mark loading before
			// asking the adapter for the next page.
			pendingMore = false;
			isLoading = true;
			notificationAdapter.loadPage(true);
		}
	};

	/**
	 * Builds the combined-API URL for the logged-in user and runs a loader with clearExisting set,
	 * so the adapter's contents are replaced rather than appended to. The same action string is
	 * what onRequestFinished compares with the finished request's tag before showing the first
	 * page.
	 */
	private void loadNotifications(boolean isShowProgress) {
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildCombinedApisUrl(AppSettings.getLoggedInUserId()));
		NotificationLoader loader = new NotificationLoader(context, notificationAdapter, this, this, this);
		loader.showProgress = isShowProgress;
		loader.requestHeader = "com.tibco.tibbr.android.NOTIFICATION_ACTION";
		loader.requestDelegate = this;
		loader.clearExisting = true;
		loader.execute(url);
	}

	@Override
	public final void onNetworkChecked(Object isAlive) {
		// Online path: record connectivity, attach the adapter and fetch without a progress
		// dialog.
		if (isAlive.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			listView.setAdapter(notificationAdapter);

			loadNotifications(false);
		} else {
			NetworkState.isConnected = false;
			// Offline path: the list is rebuilt from responses previously cached on disk.
			ArrayList<JSONObject> savedResponses = fileUtils.listCachedResponses(AppConstants.cacheDirectory
					+ "/.notification");

			listView.setAdapter(notificationAdapter);
			if (savedResponses != null) {
				// Cached entries are added from last to first. With three entries, indices 2, 1
				// and 0 are added in that order.
				for (int i = savedResponses.size() - 1; i >= 0; i--) {
					Notification2 notification = new Notification2(context, savedResponses.get(i), null);
					notificationAdapter.add(notification);
				}
			} else {
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller before the default back handling finishes the activity.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entry animation, paired with the reverse animation set in onPause.
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
		this.setContentView(getLayoutInflater().inflate(R.layout.list_screen_notification, null));
		ImageView menuBack = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBack.setVisibility(View.VISIBLE);
		menuBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UINotificationScreen.this.finish();

			}
		});
		listView = (ListView) findViewById(android.R.id.list);

		LinearLayout searchBarContainer = (LinearLayout) findViewById(R.id.screenTitleBar);
		searchBarContainer.bringToFront();
		TextView screenTitle = (TextView) findViewById(R.id.screen_title_textView);
		screenTitle.setText(R.string.notifications_text);

		// Initialise empty view helper
		helper = new EmptyListHelper(context);

		// View containing custom message
		customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		// custom view gone by default
		customMessageContainer.setVisibility(View.GONE);
		// custom view always on top
		customMessageContainer.bringToFront();

		// Initialise ListView loading icon
		loadingViewContainer = (RelativeLayout) findViewById(R.id.loading_view_container);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		// The footer is a ViewSwitcher with the see-more button as its first child and the loading
		// view as its second. The adapter drives it through getSeeMoreButton and
		// getFooterSwitcher.
		seeMoreButton = (Button) View.inflate(this, R.layout.view_see_more, null);
		loadingView = View.inflate(this, R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);

		seeMoreButton.setVisibility(View.GONE);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// Added as non-selectable so footer taps never reach the item listener. It is added here,
		// before setAdapter in onNetworkChecked, because older ListView versions require footers
		// to come before the adapter.
		listView.addFooterView(footerSwitcher, null, false);

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);

		swipeRefreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull reloads the full list. The spinner is stopped after a fixed 5000 ms,
				// whether or not the load has finished.
				loadNotifications(false);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 5000);

			}
		});
		// The loading container shows while the list has no rows.
		listView.setEmptyView(loadingViewContainer);
		// Is the context instance an object of MainActivity?
		if (context instanceof MainActivity) {
			((MainActivity) context).gestureOverlay.setEnabled(false);
		}

		notificationAdapter = new NotificationAdapter(context, new ArrayList<Notification2>(), this, this, this);

		notificationAdapter.clear();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Load the next page once the user has scrolled to the last item
				if (totalItemCount >= 10 && notificationAdapter != null) {
					if (totalItemCount != 0) {
						if (totalItemCount == (firstVisibleItem + visibleItemCount) && !isLoading) {
							isLoading = true;
							pendingMore = false;
							notificationAdapter.loadPage(true);
						}
					} else if (footerSwitcher.getCurrentView() == loadingView) {
						footerSwitcher.showPrevious();
					}
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// The broadcast permission restricts which senders can deliver the logout action to this
		// receiver.
		registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Runs last, once the adapter and views exist, because its callback performs the first
		// load.
		new NetworkCheckTask(this, context).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(logoutReceiver);
	}

	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		// Exit animation, the reverse of the one set in onCreate.
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();

	}

	@Override
	public void onRequestFailed(Object object, IURLRequest urlRequest) {
		// Only an exception whose message contains "No peer certificate" leads to the dialog;
		// every other failure is ignored here. Posting to the handler puts the dialog on the
		// thread that created the handler.
		if (object != null) {
			Exception e = (Exception) object;
			if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				handler.sendEmptyMessage(certificateErrorCode);

			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// Only the notification load's tag triggers loadPage(false) to display the fetched page.
		if (request.getRequestTag().equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")) {
			notificationAdapter.loadPage(false);
		}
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

		// The adapter reads pendingMore through this method.
		return pendingMore;
	}

	@Override
	public void clearRefreshing() {
		pendingMore = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	// *********************************
	// *** Retryable interface
	// ********************************

	@Override
	public void onRetry() {
		// Lets the scroll listener request a page again after a failed or retried load.
		isLoading = false;
	}

	/**
	 * Message code used by onRequestFailed to ask the handler for the certificate dialog.
	 */
	int certificateErrorCode = 999;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Message 11 redisplays the current page.
			if (msg.what == 11) {
				notificationAdapter.loadPage(false);
			} else if (msg.what == certificateErrorCode) {
				try {
					// Captured at the time the dialog is built; the Yes button reloads only if the
					// field still holds the same code.
					final int errorCode = certificateErrorCode;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					// Not cancelable, so the user must choose: Yes reloads with a progress dialog,
					// No logs out.
					alertDialog.setCancelable(false);
					alertDialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					alertDialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

					alertDialog.setPositiveButton(context.getString(R.string.yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (errorCode == certificateErrorCode) {
										loadNotifications(true);
									}
									dialog.dismiss();
								}
							});

					alertDialog.setNegativeButton(context.getString(R.string.no_text_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									fileUtils.logout(context);
									dialog.dismiss();
								}
							});

					alertDialog.show();

				} catch (Exception ex) {
					// Any exception while building or showing the dialog is printed and swallowed.
					ex.printStackTrace();
				}

			}
		};
	};
}

/*
 * Shows the signed-in user's notifications in a list, with swipe-to-refresh, paging on scroll and
 * a fallback to cached responses when offline. onCreateView inflates the layout and sets up the
 * context and file store; onActivityCreated then finds the views, builds the adapter and footer,
 * and starts a NetworkCheckTask whose callback either loads live data through NotificationLoader
 * or fills the adapter from the cache. The fragment acts as the list, network, request and retry
 * delegate for the adapter and loader, and exposes its refreshRequested flag through isRefreshing
 * and clearRefreshing. A request failure whose message contains "No peer certificate" is routed
 * through the handler to a dialog that either reloads with progress shown or logs out.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters.NotificationAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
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

public class UIMyNotificationTab extends Fragment implements
		IListDelegate, INetChecker, IRequestDelegate, Retryable {
	Context context = null;
	TibbrUtils fileStore;
	private NotificationAdapter adapter;
	/**
	 * Set true when a next-page load starts from scrolling and reset only in onRetry, so further
	 * scroll events cannot stack page requests in between.
	 */
	boolean loadingMore;
	private Button seeMoreButton;
	private View loadingView;
	private RelativeLayout listTitleLayout;
	private TextView countTitleView;
	private ViewSwitcher footerSwitcher;
	private RelativeLayout customMessageContainer;

	/**
	 * True only after a swipe refresh that found a network; page loads, the see-more button and
	 * clearRefreshing set it back to false.
	 */
	boolean refreshRequested = false;

	private ListView listView;

	
	private RelativeLayout loadingContainer;
	public boolean dataLoaded = false;

	
	/**
	 * Used both as the Handler message code for a certificate failure and as the value the
	 * dialog's positive button checks before reloading.
	 */
	int certificateErrorCode = 999;
	protected Notification2 selectedItem;
	private RelativeLayout loadingViewContainer;

	// This is a kind of clicklistener
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			selectedItem = ((Notification2) parent.getAdapter().getItem(
					position));

			if (selectedItem != null) {

				// A value of -1 means the id is absent, so ids are tried in the order message,
				// subject, group; a row with all three at -1 opens nothing.
				if (selectedItem.getMessageId() != -1) {
					// We have a message object, so treat this item as a
					// message.
					Intent messageIntent = new Intent(context,
							UINotificationPostLoadingScreen.class);
					messageIntent.putExtra("Id", selectedItem.getMessageId());

					// The match is case-sensitive and looks anywhere in the formatted text.
					if (selectedItem.formattedText.contains("Reply")){
						messageIntent.putExtra("isReply", true);
					}

					context.startActivity(messageIntent);
				} else if (selectedItem.getSubjectId() != -1) {
					Intent subjectIntent = new Intent(context,
							UISubjectWallScreen.class);
					subjectIntent.putExtra("subjectId",
							selectedItem.getSubjectId());

					context.startActivity(subjectIntent);
				} else if (selectedItem.getGroupId() != -1) {
					Intent groupIntent = new Intent(context,
							UIGroupScreen.class);
					// The group screen receives the group id under the same "subjectId" extra key
					// that the subject screen uses.
					groupIntent.putExtra("subjectId",
							selectedItem.getGroupId());

					context.startActivity(groupIntent);
				}
			}
		}
	};
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Code 11 makes the same loadPage(false) call that onRequestFinished makes.
			if (msg.what == 11) {
				adapter.loadPage(false);

			} else if (msg.what == certificateErrorCode) {
				final UIMyNotificationTab tab = UIMyNotificationTab.this;
				final int errorCode = certificateErrorCode;

				// Any exception while building or showing the dialog is printed and otherwise
				// ignored.
				try {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context);

					// Not cancelable, so the user has to pick either reload or logout.
					alertDialogBuilder.setCancelable(false);

					alertDialogBuilder
							.setTitle(context
									.getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_title));

					// set dialog message
					alertDialogBuilder
							.setMessage(
									context.getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_message))
							.setPositiveButton(
									context.getString(com.tibco.tibbr.android.R.string.yes_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											if (errorCode == certificateErrorCode) {
												// Retries the full notification load, this time with
												// the loader's progress shown.
												tab.loadNotifications(true);
											}
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									context.getString(com.tibco.tibbr.android.R.string.no_text_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											fileStore.logout(context);
											dialog.dismiss();
										}
									});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context and fileStore are set here because onActivityCreated and the network callback
		// rely on them.
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container,
				false);
		context = this.getActivity();
		fileStore = new TibbrUtils(context);
		return view;
	}

	@Override
	public void onNetworkChecked(final Object netStatusData) {

		// When the check reports NETOK, the global connected flag is set and fresh data is
		// requested; otherwise cached JSON responses are read from the notification cache
		// directory.
		if (netStatusData.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			listView.setAdapter(adapter);
			loadNotifications(false);
		} else {
			NetworkState.isConnected = false;
			ArrayList<JSONObject> cachedData = fileStore
					.listCachedResponses(AppConstants.cacheDirectory
							+ "/.notification");
			
			listView.setAdapter(adapter);
			if (cachedData != null) {
				// Walks the cache from last to first, so a cache returned as [a, b, c] is added to
				// the adapter as c, b, a.
				for (int i = cachedData.size() - 1; i >= 0; i--) {
					Notification2 message = new Notification2(context,
							cachedData.get(i), null);
					adapter.add(message);
				}
			} else {

				// Only a null cache shows the message container; an empty but non-null list leaves
				// the list visible with its empty view.
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		customMessageContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		listView = (ListView) getView().findViewById(android.R.id.list);

		listTitleLayout = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.listviewTitlelayout);
		listTitleLayout.bringToFront();
		listTitleLayout.setVisibility(View.GONE);

		countTitleView = (TextView) getView().findViewById(
				com.tibco.tibbr.android.R.id.countTitleTextView);
		countTitleView.setVisibility(View.GONE);

		loadingViewContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loading_view_container);

		loadingContainer = (RelativeLayout) getView().findViewById(
                com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
				com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
				com.tibco.tibbr.android.R.color.orange_notification);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Stops the spinner after 6000 ms whether or not the load has finished.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

                        swipeRefreshLayout.setRefreshing(false);

					}
				}, 6000);

				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// With no active network the spinner stops at once and a toast is shown; otherwise
				// the refresh is flagged and the list reloaded.
				if (cm.getActiveNetworkInfo() == null) {
                    swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(
							context,
							context.getString(
									com.tibco.tibbr.android.R.string.no_internet_connection_error_text)
									.toString(), Toast.LENGTH_SHORT).show();
				} else {
					refreshRequested = true;
					loadNotifications(false);
				}
			}

		});

		
		if (context instanceof MainActivity) {
			
			((MainActivity) context).gestureOverlay.setEnabled(false);
		}

		listView.setOnItemClickListener(itemClickListener);
		
		// The loading container is shown while the adapter holds no rows.
		listView.setEmptyView(loadingViewContainer);
		
		// The fragment is passed three times, filling the adapter's delegate roles itself.
		adapter = new NotificationAdapter(context, new ArrayList<Notification2>(), this, this, this);

		// clear previous data from adapter
		adapter.clear();

		seeMoreButton = (Button) View.inflate(context,
				com.tibco.tibbr.android.R.layout.view_see_more, null);

		loadingView = View.inflate(this.getActivity(), com.tibco.tibbr.android.R.layout.view_loading,
				null);

		// The switcher holds the see-more button as its first child and the loading view as its
		// second, so showPrevious returns to the button.
		footerSwitcher = new ViewSwitcher(context);

		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);

		seeMoreButton.setOnClickListener(seeMoreClickListener);

		// Added as not selectable, so taps on the footer never reach itemClickListener.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer, so lists with fewer than 10 rows never page.
				if (totalItemCount < 10 || adapter == null) {
					return;
				}

				if (totalItemCount != 0) {

					// the last item is visible, so load the next page
					if (totalItemCount == firstVisibleItem + visibleItemCount
							&& !loadingMore) {
						// For example 25 rows with first visible 18 and 7 visible gives 18 + 7 =
						// 25, so one next-page load starts and later scrolls are ignored until
						// onRetry.
						loadingMore = true;
						refreshRequested = false;
						adapter.loadPage(true);
					}
				} else if (footerSwitcher.getCurrentView() == loadingView) {
					footerSwitcher.showPrevious();
				}

			}
		});

		new NetworkCheckTask(this, context).execute();

	}

	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Only clears the refresh flag; no page load is started from here.
			refreshRequested = false;

		}
	};

	private void loadNotifications(final boolean showProgress) {

		// The request URL is built from the logged-in user's id through the combined APIs path.
		String notificationUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCombinedApisUrl(AppSettings.getLoggedInUserId()));

		NotificationLoader loader = new NotificationLoader(context, adapter,
				this, this, this);
		loader.showProgress = showProgress;

		// This tag is what onRequestFinished compares against to decide whether to load a page.
		loader.requestHeader = "com.tibco.tibbr.android.NOTIFICATION_ACTION";
		
		loader.requestDelegate = this;
		// The loaded results replace the adapter's current contents instead of being appended.
		loader.clearExisting = true;
		loader.execute(notificationUrl);
	}


	@Override
	public ListView getListView() {

		return this.listView;
	}

	@Override
	public Button getSeeMoreButton() {

		return this.seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {

		return this.footerSwitcher;
	}

	@Override
	public boolean isRefreshing() {
		return refreshRequested;
	}

	@Override
	public void clearRefreshing() {
		refreshRequested = false;

	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public void onRequestFinished(IURLRequest result) {
		
		// Compared without regard to case; requests with any other tag finish with no further
		// action.
		if (result.getRequestTag().equalsIgnoreCase(
				"com.tibco.tibbr.android.NOTIFICATION_ACTION")) {
			adapter.loadPage(false);

		}

	}

	@Override
	public void onRetry() {

		// Re-enables paging from the scroll listener after a page load has ended.
		loadingMore = false;
		
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {

		if (result != null) {
			// A non-null result is always cast to Exception; only messages containing "No peer
			// certificate" lead to the dialog, and all other failures are ignored here.
			Exception r = (Exception) result;

			if (r != null && r.getMessage() != null
					&& r.getMessage().contains("No peer certificate")) {
				// Goes through the handler, bound to the looper of the thread that created the
				// fragment, so the dialog is built there and not on the request's callback thread.
				handler.sendEmptyMessage(certificateErrorCode);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

}

/*
 * Shows the signed-in user's notifications in a list with swipe-to-refresh, inside a fragment.
 * onCreateView stores the activity as context, and onActivityCreated then finds the views, builds
 * an empty adapter and starts a network check. Its callback, onNetworkChecked, either attaches the
 * adapter and loads notifications or shows the no-connection container. loadNotifications hands
 * this fragment to NotificationsRequest for its callbacks. A failure whose message mentions a
 * missing peer certificate is passed to certificateErrorHandler, which asks the user to retry or
 * log out.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.CommunityNotificationAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.request.NotificationsRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Displays the notification list for the current logged in user.
 */

public class UICommunitiesNotificationTab extends Fragment implements IListDelegate,
                                                                      INetChecker,IRequestDelegate,Retryable {

	/**
	 * Created in onCreateView; used by the certificate dialog to log the user out.
	 */
	TibbrUtils utils;
	Context context = null;
	/**
	 * Set true by a swipe refresh just before reloading, and cleared by clearRefreshing or
	 * clearRefreshListener; read through isRefreshing.
	 */
	boolean refreshing = false;

	public boolean reloadRequested = false;
	/**
	 * Message code that onRequestFailed sends to certificateErrorHandler; the handler shows its
	 * dialog only for messages carrying this value.
	 */
	int errorCode = 999;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	private ListView listView;
	private CommunityNotificationAdapter adapter;
	private Button seeMoreButton;
	private RelativeLayout loadingViewContainer;
	private View loadingView;
	private boolean pendingRefresh;

	/**
	 * Click listener whose only effect is to reset the refreshing flag.
	 */
	private View.OnClickListener clearRefreshListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			refreshing = false;
		}
	};

	/**
	 * clearPosts becomes the request's refreshing flag. The first load and swipe refresh pass
	 * false; the certificate retry passes true.
	 */
	private void loadNotifications(boolean clearPosts){
		// Load notifications from tibbr server into the list
		String notificationsURL = TibbrUtils.buildFullUrl(ApiUrls.getNotificationsPath(AppSettings.getLoggedInUserId()));
		// The fragment is passed three times alongside the context and adapter, so the request can
		// report back through the interfaces this class implements.
		NotificationsRequest notificationsRequest = new NotificationsRequest(context, adapter, this, this, this);
		notificationsRequest.refreshing = clearPosts;
		notificationsRequest.requestPath = "com.tibco.tibbr.android.COMMUNITY_NOTIFICATION_ACTION";
		notificationsRequest.delegate = this;
		// Set on every load, so the swipe path and the first load are treated the same way.
		notificationsRequest.forceReload = true;
		notificationsRequest.execute(notificationsURL);
		
	}
	


	/**
	 * Handler for certificate errors. Lets the user retry the request or
	 * log out.
	 */
	private Handler certificateErrorHandler = new Handler() {

		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages with what 11 are ignored. Others go on only when they match the errorCode
			// field.
			if (msg.what != 11) {
				// Captured as a final local so the button listener can compare it with the field
				// again when clicked.
				final int errorCode = msg.what;
				if (errorCode == UICommunitiesNotificationTab.this.errorCode) {
					// Any exception thrown while building or showing the dialog is printed and
					// dropped, so the handler itself does not throw.
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// Not cancelable, so the dialog closes only through retry or logout.
						builder.setCancelable(false);
						builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
						builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
						builder.setPositiveButton(context.getString(R.string.yes_button),
								new DialogInterface.OnClickListener() {

									public final void onClick(DialogInterface dialog,
											int which) {
										if (errorCode == UICommunitiesNotificationTab.this.errorCode) {
											// Retry reloads with clearPosts true, unlike the
											// network-check and swipe paths.
											loadNotifications(true);
										}
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(context.getString(R.string.no_text_button),
								new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dialog,
											int which) {
										utils.logout(context);
										dialog.dismiss();
									}
								});
						builder.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_custom_no_header, container, false);
		// Context is stored here, and onActivityCreated and the handlers use it, so this must run
		// before them (the fragment lifecycle calls onCreateView first).
		context = getActivity();
		utils = new TibbrUtils(context);
		return v;
	}

	
	@Override
	public final void onNetworkChecked(final Object networkState) {

		if (networkState.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
              // The adapter is attached only once the network is confirmed. Until then the list
              // has no adapter and shows its empty view.
              listView.setAdapter(adapter);
              loadNotifications(false);
		} else {
            // When the network check fails, the overlay is shown and nothing is loaded.
            customMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set reference to the parent ViewGroups to drive no connection state
		customMessageContainer = (RelativeLayout) getView().findViewById(
				R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Brought to the front so that, when made visible, it covers the list.
		customMessageContainer.bringToFront();

		// Initialize listView
		listView = (ListView) getView().findViewById(android.R.id.list);
		loadingViewContainer = (RelativeLayout) getView().findViewById(
				R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		
		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black, R.color.orange_notification);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Stops the spinner after 6000 ms whatever the request does. The no-network branch
				// below also stops it at once.
				Handler h = new Handler();
		        // Delaying removing the "refreshing" spin
		        h.postDelayed(new Runnable() {
		            @Override
					public void run() {
		                swipeRefresh.setRefreshing(false);
		            }
		        }, 6000);
				// Check network and reload
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null active network means there is no connection: a toast is shown and no
				// reload happens.
				if (connMgr.getActiveNetworkInfo() == null) {
					
					swipeRefresh.setRefreshing(false);
					Toast.makeText(context,
							context.getString(R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				} else {
					refreshing = true;
					loadNotifications(false);
				}
			}
		});
		// While the adapter is empty, or before it is attached, loadingViewContainer is shown in
		// place of the list.
		listView.setEmptyView(loadingViewContainer);
		adapter = new CommunityNotificationAdapter(context, new ArrayList<>(), this);
		adapter.clear();
		// Inflated without a parent. seeMoreButton is handed out through getSeeMoreButton.
		seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more,null);
		loadingView = View.inflate(getActivity(), R.layout.view_loading, null);
		// Must come last, because onNetworkChecked uses listView, adapter and
		// customMessageContainer, which are set above.
		new NetworkCheckTask(this, context).execute();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}	

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void clearRefreshing() {
		refreshing = false;
	}

	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}



	@Override
	public final void onRetry() {
		// Only clears pendingRefresh; it does not trigger a new load.
		pendingRefresh = false;
	}



	@Override
	public ListView getListView() {
	
		return listView;
	}



	@Override
	public void onRequestFailed(Object result, IURLRequest source) {
		// Expects result to be an Exception. Only failures whose message contains "No peer
		// certificate" lead to the dialog; other failures are not handled here.
		if(result != null && ((Exception)result != null)  && ((Exception)result).getMessage() != null && ((Exception)result).getMessage().contains("No peer certificate")) {
			certificateErrorHandler.sendEmptyMessage(errorCode);
		}	
		
	}



	@Override
	public void onRequestFinished(IURLRequest source) {
		
		if(source.getRequestTag().equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")){
			
		}
		
	}
}

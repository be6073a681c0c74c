/*
 * Shows the user's notifications in a dialog pinned near the top of a tablet screen. On creation
 * it checks the network. When online it loads notifications through InvitationListRequest into a
 * NotificationListAdapter; when offline it fills the adapter from cached JSON responses.
 * Pull-to-refresh reloads the list, and scrolling to the bottom asks the adapter for the next
 * page. The refreshing and loadingMore flags are shared with the adapter and the request through
 * the delegate interfaces. A certificate failure on the notification request raises a dialog that
 * either retries with a secure request or logs the user out.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.NotificationListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.feed.Notification2;
import com.tibco.tibbr.android.request2.InvitationListRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Notifications screen, shown as a dialog on tablets
 */
public class TabletUINotificationScreen extends DialogFragment implements IListDelegate, INetChecker, IRequestDelegate, Retryable{

	private ListView listView;
	private EmptyListHelper helper;
	private RelativeLayout customMessageContainer;
	private ViewSwitcher footerSwitcher;
	private RelativeLayout emptyContainer;
	private RelativeLayout loadingContainer;
	private Button seeMoreButton;
	private View loadingFooterView;
	/**
	 * Set in onCreate. onCreateView and later callbacks rely on it being set first.
	 */
	Context context;
	private NotificationListAdapter adapter;
	/**
	 * True only for a pull-to-refresh load. Scroll paging and the see-more button set it back to
	 * false, and it is exposed through isRefreshing and clearRefreshing.
	 */
	boolean refreshing;
	/**
	 * Guards against starting a second page load while one is running. It is cleared by onRetry,
	 * by handler message 11, or when the notification request finishes.
	 */
	boolean loadingMore;
	TibbrUtils storageUtils;
	/**
	 * False while a notification request is running and true once it finishes.
	 */
	private boolean dataLoaded = false;
	Notification2 selectedItem;
	
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Pins the dialog to the top center at 90 dp down, with its width wrapped to the content.
		getDialog().getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		// storageUtils is created in onCreate, which runs before onCreateView.
		layoutParams.y = storageUtils.dpToPx(90);
		getDialog().getWindow().setAttributes(layoutParams);
		View mainView = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_notification, container, false);
		return mainView;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		context = getActivity();
		storageUtils = new TibbrUtils(context);
	}
	
	@Override 
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getView().findViewById(android.R.id.list);
		helper = new EmptyListHelper(context);
		customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		emptyContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		// The footer switcher holds two children: the see-more button, which starts hidden, and a
		// loading view, so it can flip between them.
		seeMoreButton = (Button) View.inflate( context, com.tibco.tibbr.android.R.layout.view_see_more, null );
	    loadingFooterView = View.inflate( context, com.tibco.tibbr.android.R.layout.view_loading, null );

		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooterView);
		seeMoreButton.setVisibility(View.GONE);
	    seeMoreButton.setOnClickListener(seeMoreListener);

		// The footer is not selectable. The adapter is only attached later, in onNetworkChecked.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setEmptyView(emptyContainer);

		// The adapter starts with an empty list and receives this fragment for each of its three
		// callback arguments.
		adapter = new NotificationListAdapter(context, new ArrayList<>(), this, this, this);
		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeContainer.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public,
				com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				final ConnectivityManager connec =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network the spinner stops at once and a toast shows. No request
				// is sent.
				if(connec.getActiveNetworkInfo() == null) {
					swipeContainer.setRefreshing(false);
					Toast.makeText(context, context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
				}else {
					Handler handler = new Handler();
					// The spinner is forced off after 6000 ms whether or not the load has
					// finished.
					handler.postDelayed(new Runnable() {
						public final void run() {
							swipeContainer.setRefreshing(false);
						}
					}, 6000);

					refreshing = true;
					loadNotifications(false);
				}
			}
		});
		adapter.clear();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Paging only starts once the list holds at least 10 items.
				if(totalItemCount >= 10 && adapter != null) {
					if(totalItemCount != 0) {
						// Example: with 20 items, the first visible at 14, and 6 visible, 14 + 6 =
						// 20 reaches the end. If loadingMore is false, one page load starts.
						if(totalItemCount == (firstVisibleItem+visibleItemCount) && !loadingMore) {
							loadingMore = true;
							refreshing = false;
							adapter.loadNotifications(true);
						}
					}else if(footerSwitcher.getCurrentView() == loadingFooterView) {
						footerSwitcher.showPrevious();
					}
				}
			}

			public final void onScrollStateChanged(AbsListView view, int scrollState) { }

		});
		
		// The task reports back through onNetworkChecked, which attaches the adapter and either
		// loads or falls back to the cache.
		NetworkCheckTask networkTask = new NetworkCheckTask(TabletUINotificationScreen.this, context);
		networkTask.execute(new Object[0]);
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
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public final void onRetry() {
		loadingMore = false;
	}

	@Override
	public final boolean isRefreshing() { return refreshing; }
	@Override
	public final void clearRefreshing() { refreshing = false; }
	
	@Override
	public final void onNetworkChecked(Object result) {
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			listView.setAdapter(adapter);
			loadNotifications(false);
		}else {
			NetworkState.isConnected = false;
			
			//Loading cached response
			ArrayList<JSONObject> cachedResponses = storageUtils.listCachedResponses(AppConstants.cacheDirectory 
					+ "/.notification");
			listView.setAdapter(adapter);
			
			if(cachedResponses != null) {

				// Cached responses are added from the last to the first.
				for(int i = cachedResponses.size()-1; i >= 0; i--) {
					Notification2 item = new Notification2(context, cachedResponses.get(i), null);
					adapter.add(item);
				}

			}else {
				// A null cache result hides the list and shows the custom message. An empty list
				// still leaves the list visible with its empty view.
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public final void onItemClick(final AdapterView<?> arg0, View arg1, int position, long id) {

			selectedItem = (Notification2) arg0.getAdapter().getItem(position);
            
			 // Items with no message id (-1) choose a subject wall intent when a subject id is
			 // set, or else a group intent. Both put their id in the "subjectId" extra.
			 if(selectedItem != null && selectedItem.getMessageId() == -1) {
					if(selectedItem.getSubjectId() != -1) {
						Intent subjectDetailsIntent = new Intent(context, SubjectWallActivity.class);
						subjectDetailsIntent.putExtra("subjectId", selectedItem.getSubjectId());
						subjectDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}else if(selectedItem.getGroupId() != -1) {
						Intent groupsDetailsIntent = new Intent(context, UIGroupTabletScreen.class);
						groupsDetailsIntent.putExtra("subjectId", selectedItem.getGroupId());
						groupsDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
           
		}
	};
	
	private void loadNotifications(boolean bool) {
		// Requests the combined API URL for the logged-in user.
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildCombinedApisUrl(AppSettings.getLoggedInUserId()));
		
		InvitationListRequest listRequest = new InvitationListRequest(context, adapter, this, this, this);
		// This action string is the tag that onRequestFailed and onRequestFinished match to pick
		// out this request.
		listRequest.action = "com.tibco.tibbr.android.NOTIFICATION_ACTION";
		listRequest.requestDelegate = this;
		// false for normal loads and true only for the retry after the user accepts the
		// certificate dialog.
		listRequest.secureRequest = bool;
		listRequest.forceRefresh = true;
		// Reset here and set back to true when the request finishes.
		dataLoaded = false;
		listRequest.execute(url);
	}
	
	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The button only resets the refresh flag so that the next load is treated as paging,
			// not as a pull-to-refresh.
			refreshing = false;
		}
	};

	int certErrorCode = 999;
	private Handler handler = new Handler() { 
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 11 has the same effect as onRequestFinished: paging is unblocked and the
			// data is marked as loaded.
			if(msg.what == 11) {
				loadingMore = false;
				dataLoaded = true;
			}else if(msg.what == certErrorCode) {
				// the message is recycled after handling, so the code is captured here
				final int code = certErrorCode;
				// Any exception while building or showing the dialog is printed and dropped, so no
				// dialog appears.
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(context.getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getString(com.tibco.tibbr.android.R.string.yes_button), 
							new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if(code == certErrorCode) {
								loadNotifications(true);
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(context.getString(com.tibco.tibbr.android.R.string.no_text_button), 
							new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							//If user selects no, log out the user
							storageUtils.logout(context);
							dialog.dismiss();
						}
					});
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Only a "No peer certificate" failure on the notification request raises the dialog.
		// Other failures are ignored here, so loadingMore stays set until onRetry or a later
		// finish.
		if( result != null ){
			Exception ex = (Exception)result;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")) {
				if(request != null && request.getRequestTag() != null) {
					if(request.getRequestTag().equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")) {
						handler.sendEmptyMessage(certErrorCode);
					}
				}
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// The tag is compared ignoring case. Requests with other tags leave the flags unchanged.
		if(request.getRequestTag().equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")) {
			loadingMore = false;    
			dataLoaded = true;
		}
	}
}

package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.BubbleAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.feed.SharedItem;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The Class UISharedConnectionList. Retrieves the list of shared connections
 * from the server
 */
public class UISharedConnectionList extends ListActivity implements OnGesturePerformedListener, IListDelegate,
		INetChecker, IRequestDelegate, Retryable {

	/** The reload needed. */
	public static boolean reloadNeeded = false;

	/** The adapter. */
	private BubbleAdapter adapter;

	/** The footer switcher. */
	private ViewSwitcher footerSwitcher;

	/** The see more button. */
	private Button seeMoreButton;

	/** The selected item. */
	private SharedItem selectedItem;

	/** The list view. */
	private ListView listView;

	/** The on item click listener. */
	private OnItemClickListener on_item_click_listener;

	/** The load task. */
	private NetworkCheckTask loadTask;

	/** The page passed to the adapter. */
	private int page;

	/** The loading view. */
	private RelativeLayout loadingView;

	/** The loading container. */
	private RelativeLayout loadingContainer;

	/** The helper. */
	private EmptyListHelper helper;

	/** The loading footer. */
	private View loadingFooter;

	/** The message container. */
	private RelativeLayout messageContainer;

	/** The controller name. */
	private String controllerName;

	/** The item id. */
	private int itemId;

	private TextView titleView;
	private ImageView backButton;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;

	/** The context. */
	private Context context = null;

	/**
	 * <code>refreshing</code> defines if the list is refreshing (loading new
	 * feeds)
	 */
	boolean refreshing = false;

	/**
	 * <code>refreshRequested</code> checks if a feed refresh was requested -
	 * used to avoid showing message panel if data is being refreshed
	 */
	private boolean refreshRequested = false;

	/**
	 * prevents firing of the on 'scroll to end'list event more than it should
	 */
	boolean loadingMore = false;

	/**
	 * Broadcast receiver to receive the logout action
	 *
	 * @see Intent
	 * @see BroadcastReceiver
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A logout broadcast closes this screen.
			finish();
		}
	};

	/**
	 * 
	 * The Class BubbleOnItemClickListener.
	 */
	private class BubbleOnItemClickListener implements OnItemClickListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.widget.AdapterView.OnItemClickListener#onItemClick(android
		 * .widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// set the current selected item
			activity.selectedItem = ((SharedItem) parent.getAdapter().getItem(position));

			// double check if there is something there (click works only on
			// items with data inside)
			if (activity.selectedItem != null) {

				// Type matching ignores case. A null type throws. The tablet targets receive the
				// names as extras, while the phone targets get only the id.
				if (selectedItem.type.equalsIgnoreCase("User")) {
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, UIPeopleWallScreen.class);
						intent.putExtra("userId", selectedItem.itemId);
						intent.putExtra("userName", selectedItem.login);
						intent.putExtra("displayName", selectedItem.displayName);
						intent.putExtra("isFromPeopleMenu", true);
						context.startActivity(intent);
					} else {
						// start wall activity
						Intent intent = new Intent(context, UIUserWallScreenPager.class);
						intent.putExtra("userId", selectedItem.itemId);
						startActivity(intent);
					}
				} else if (selectedItem.type.equalsIgnoreCase("Subject")) {

					// start wall activity

					// check if this is a tablet device
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, SubjectWallActivity.class);

						intent.putExtra("subjectId", selectedItem.itemId);
						intent.putExtra("subjectName", selectedItem.subjectName);
						intent.putExtra("subjectDisplayName", selectedItem.displayName);
						context.startActivity(intent);

					} else {
						Intent intent = new Intent(context, UISubjectWallScreen.class);
						intent.putExtra("subjectId", selectedItem.itemId);
						startActivity(intent);
					}

				} else if (selectedItem.type.equalsIgnoreCase("Apps")) {

					// "Apps" items open nothing and only show a toast.
					Toast toast = Toast.makeText(context, "No apps available", Toast.LENGTH_LONG);
					toast.show();
				}

			}
		}
	}

	/** The activity. */
	private final UISharedConnectionList activity;

	/**
	 * Default constructor
	 */
	public UISharedConnectionList() {
		// Stores the instance in context and activity, and the inner listeners reach the activity
		// through these.
		this.context = this;
		this.activity = this;
	}

	/** The see more listener. */
	private OnClickListener seeMoreListener = new OnClickListener() {

		// A see-more tap appends the next page without checking or setting loadingMore.
		@Override
		public void onClick(View v) {

			// we are not refreshing anymore
			UISharedConnectionList.this.activity.refreshing = false;

			// load next page, append items to the list
			adapter.loadPage(true);

		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibbr.android.contracts.INetChecker#onNetworkChecked(java.
	 * lang.Object)
	 */
	@Override
	public void onNetworkChecked(Object result) {

		// Passing false loads the first page rather than appending. The adapter is attached only
		// here, after the footer was added in onCreate.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {

			// load data
			adapter.loadPage(false);
			setListAdapter(adapter);
			reloadNeeded = false;
		} else {
			// When a pull-to-refresh triggered this check, the current list stays visible instead
			// of being swapped for the message panel.
			if (!refreshRequested) {
				// hide list and loader
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);

			}

		}

		// Cleared after every status, so only the check started by a refresh is spared the message
		// panel.
		refreshRequested = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize gesture overlay
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.list_custom_pulltorefresh, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// If the gestures resource fails to load, the screen closes. finish() returns, so the rest
		// of onCreate still runs.
		if (!gestureLibrary.load()) {
			finish();
		}

		// The overlay must be the content view before the findViewById calls below, because those
		// views live in the inflated layout.
		setContentView(gestureOverlay);

		// initialize message container helper component
		helper = new EmptyListHelper(this.context);

		messageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		// The message panel and the header are raised above the list so they stay visible when
		// views overlap.
		messageContainer.bringToFront();

		RelativeLayout header = (RelativeLayout) findViewById(R.id.header_plain);
		header.bringToFront();

		this.controllerName = getIntent().getStringExtra("controller");
		// Falls back to -1 when the intent carries no "id" extra.
		this.itemId = getIntent().getIntExtra("id", -1);

		loadingView = (RelativeLayout) findViewById(R.id.loading_view_container);

		titleView = (TextView) findViewById(R.id.screenTitle);

		// The intent must carry a "controller" extra, because a null name throws here. Only
		// SHARED_CONNECTION gets a specific title.
		if (controllerName.equalsIgnoreCase("SHARED_CONNECTION")) {

			titleView.setText(context.getResources().getString(R.string.shared_connection_people_info_text));
		}

		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		// obtain instance of List view
		this.listView = getListView();
		
		// Set up pull-to-refresh
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black, R.color.orange_notification);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {

                    // The spinner is stopped after 6000 ms whatever the load result is.
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                        	swipeLayout.setRefreshing(false);
                        }
                    }, 6000);

                // The refreshing flag is reported to the adapter through isRefreshing.
                // refreshRequested keeps a failed check from hiding the list.
                activity.refreshing = true;
                activity.refreshRequested = true;
                activity.loadTask = new NetworkCheckTask(UISharedConnectionList.this, activity.context);
                activity.loadTask.execute(new Object[] {});
            }
        });

		// initialize item click listener
		this.on_item_click_listener = new BubbleOnItemClickListener();
		listView.setOnItemClickListener(on_item_click_listener);

		// set empty view
		listView.setEmptyView(loadingView);

		ArrayList<SharedItem> list_data = new ArrayList<SharedItem>();

		// instantiate adapter
		adapter = new BubbleAdapter(this.context, list_data, controllerName, itemId, page, this, this);
		// The adapter reports back to this activity through both its constructor arguments and its
		// callback field.
		adapter.callback = this;
		adapter.setNotifyOnChange(true);
		// The list starts empty, and items arrive only after the network check succeeds.
		adapter.clear();

		// make see more button
		seeMoreButton = (Button) View.inflate(this, R.layout.view_see_more, null);

		// make loading footer
		loadingFooter = View.inflate(this, R.layout.view_loading, null);

		// Child order matters to the switcher: the see-more button is child 0 and the loading
		// footer is child 1.
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		// add seeMore to the footer
		seeMoreButton.setOnClickListener(seeMoreListener);
		
		// The footer is added as not selectable, and before any setListAdapter call. Older
		// platform versions require footers to be added before the adapter.
		listView.addFooterView(footerSwitcher, null, false);

		// set reloadNeeded to default value = false
		reloadNeeded = false;

		// load data
		loadTask = new NetworkCheckTask(UISharedConnectionList.this, UISharedConnectionList.this.context);
		loadTask.execute(new Object[] {});

		// list scroll listener
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// User has scroll to the end of the list
				if (totalItemCount > 10 && adapter != null) {
					// Fires only when the last visible row is the last row overall. totalItemCount
					// counts the footer switcher, so this holds once the footer scrolls into view.
					if (listView.getLastVisiblePosition() + 1 == totalItemCount) {

						// Asks for no page when the last visible position minus one equals the
						// adapter's offset.
						if ((listView.getLastVisiblePosition() - 1) != adapter.offset) {
							// loadingMore stops repeated scroll events from asking for the same
							// page again. Only onRetry clears it, so no further scroll-triggered
							// load happens until then.
							if (loadingMore == false) {

								// we are loading
								loadingMore = true;

								// we are not refreshing anymore
								activity.refreshing = false;

								// load next page, append items to the list
								activity.adapter.loadPage(true);
							}

						}

					}
				}

			}
		});

		// register broadcast receivers
		IntentFilter filters = new IntentFilter();
		filters.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, filters, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	@Override
	public void onDestroy() {
		// The session ends only when this activity is the root of its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);

		}
		// unregisterReceiver throws if the receiver is not registered. The exception is caught so
		// that super.onDestroy still runs.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		super.onDestroy();
	};

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			// Closes the screen only for a "swipe" prediction that scores above 1.0.
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	@Override
	public void onLowMemory() {
		// Drops cached images when the system reports low memory.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onRequestFailed(Object object, IURLRequest request) {
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// reload if reloadNeeded is true
		if (reloadNeeded) {

			// The adapter is always set in onCreate, so this check only guards against reaching
			// onResume before onCreate completes.
			if (adapter != null) {
				adapter.clear();
			}

			// load data
			loadTask = new NetworkCheckTask(UISharedConnectionList.this, UISharedConnectionList.this.context);
			loadTask.execute(new Object[] {});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IListDelegate#getSeeMoreButton()
	 */
	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibbr.android.contracts.IListDelegate#getFooterSwitcher()
	 */
	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibbr.android.contracts.IListDelegate#isRefreshing()
	 */
	@Override
	public boolean isRefreshing() {
		return refreshing;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibbr.android.contracts.IListDelegate#clearRefreshing()
	 */
	@Override
	public void clearRefreshing() {
		refreshing = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IListDelegate#getCustomMessageContainer()
	 */
	@Override
	public RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	@Override
	public void onRetry() {
		// Clears loadingMore so that scrolling to the end can request a page again.
		loadingMore = false;
	}

}

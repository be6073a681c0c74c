/*
 * Shows a paged list of links for the user or subject whose id and controller kind arrive in the
 * launching intent, and opens a tapped link in UIOpenWebLink. Every load starts with a
 * NetworkCheckTask whose outcome is handled in onNetworkChecked, which either requests the first
 * page and binds the adapter or swaps the list for the message container. Later pages come from
 * the see-more footer or from scrolling to the end, guarded by loadingMore. The adapter is handed
 * this screen as delegate, and the screen exposes refreshRequested through isRefreshing and the
 * footer views through getters. A pull-to-refresh, a resume with reloadOnResume set, a logout
 * broadcast and a recognised swipe gesture are the other entry points.
 */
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.UserListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller that displays a list of links for a specific Subject/Me/User
 * 
 */
public class UIShowLinksList extends ListActivity implements
		OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {

	/**
	 * Read from the "controller" extra and passed unchanged to the adapter; only the value
	 * TIBBR_SUBJECT_LINK, in any case, gives the screen a title.
	 */
	private String controllerName; // controller name passed through the intent
	/**
	 * Falls back to -1 when the intent carries no "id" extra.
	 */
	private int itemId;// id of user or subject

	/**
	 * Both this field and listActivity hold this activity, set in the constructor, so the
	 * anonymous listeners can reach it directly.
	 */
	private Context self = null;

	private UserListAdapter linksAdapter; // adapter of links
	private ListView listView;

	private NetworkCheckTask linksTask;
	private GestureLibrary gestureLibrary;
	private GestureOverlayView gestureOverlay;

	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;

	private Link selectedLink;

	private RelativeLayout loadingView;
	private RelativeLayout loadingContainer;

	/**
	 * Static, so it is shared by every instance of this screen and can be set from elsewhere; when
	 * true, onResume empties the list and reloads it, and each successful network check sets it
	 * back to false.
	 */
	public static boolean reloadOnResume = false;
	/**
	 * Set when scrolling to the end starts a next-page load, so further scroll events do not start
	 * another; in this class only onRetry clears it.
	 */
	boolean loadingMore;
	/**
	 * True from a pull-to-refresh until the next load started from scrolling or see-more; read
	 * through isRefreshing and reset through clearRefreshing.
	 */
	boolean refreshRequested = false;

	/**
	 * Marks that the current network check came from a pull-to-refresh, so a failed check leaves
	 * the list on screen instead of the message container; onNetworkChecked clears it after every
	 * result.
	 */
	private boolean pendingRefresh = false;

	private ImageView backButton;
	private TextView titleView;

	private EmptyListHelper messageHelper;
	private RelativeLayout messageContainer;

	private View loadingFooterView;

	private final UIShowLinksList listActivity;

	public UIShowLinksList() {
		this.self = UIShowLinksList.this;
		this.listActivity = this;
	}

	/**
	 * Finishes the screen when the logout broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

		}
	};

	/**
	 * ListView item click listener
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View itemView,
				int position, long id) {
			// Reads through the list's own adapter, which wraps the footer, so the position
			// matches the tapped row; a null item opens nothing.
			listActivity.selectedLink = (Link) listView.getAdapter().getItem(position);

			if (selectedLink != null) {

				// Start new activity
				Intent selectedLinkIntent = new Intent(self,
						UIOpenWebLink.class);
				selectedLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// Pass link title as extra for the new activity
				selectedLinkIntent.putExtra("title", selectedLink.title);

				// Pass link url as extra for the new activity
				selectedLinkIntent.putExtra("url", selectedLink.url);

				startActivity(selectedLinkIntent);
			}
		}
	};

	@Override
	/**
	 * triggered once the gesture is performed in the view
	 *
	 * param to Handle the gesture performed over a view.If it is swipe left or
	 * right then goes back to the previous activity
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Compares the drawn stroke with the gestures loaded from R.raw.gestures; any prediction
		// named swipe, in any case, that scores above 1.0 finishes the screen.
		ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				// a swipe closes this screen
				finish();
			}
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wrapping the inflated layout in a gesture overlay lets swipes anywhere on it reach
		// onGesturePerformed; the transparent colours keep the strokes from being drawn.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(
				R.layout.list_custom_pulltorefresh, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);

		gestureLibrary = GestureLibraries
				.fromRawResource(this, R.raw.gestures);
		// If the gesture file cannot be loaded the screen is finished, though the rest of onCreate
		// still runs.
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);
		messageHelper = new EmptyListHelper(self);
		messageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		// The message container and the plain header are raised above their siblings so the swipe
		// layout does not cover them.
		messageContainer.bringToFront();
		RelativeLayout headerMain= (RelativeLayout) findViewById(R.id.header_plain);
		headerMain.bringToFront();

		// Get extras passed through intent
		controllerName = getIntent().getStringExtra("controller");
		itemId = getIntent().getIntExtra("id", -1);

		// Get references to the loading view and the title
		loadingView = (RelativeLayout) findViewById(R.id.loading_view_container);
		titleView = (TextView) findViewById(R.id.screenTitle);
		// A subject-link list gets the links title; every other controller kind leaves the title
		// empty.
		if (controllerName.equalsIgnoreCase("TIBBR_SUBJECT_LINK")) {
			titleView.setText(self.getResources().getString(
					R.string.links_small_title));
		} else {
			titleView.setText("");
		}
		// Get back button and make sure its visible
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);

		// attach back button onclick listener
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		
		listView = getListView();
		final SwipeRefreshLayout pullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		pullToRefreshView.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		pullToRefreshView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// set refresh indicator to false after a specific
						// amount of time
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshView.setRefreshing(false);
							}
						}, 6000L);

						// The spinner is hidden after a fixed 6000 ms whatever the load does. Both
						// flags are set before the check so the adapter sees a refresh, and the
						// list stays visible if the network turns out to be down.
						listActivity.refreshRequested = true;
						listActivity.pendingRefresh = true;

						linksTask = new NetworkCheckTask(UIShowLinksList.this,
								self);
						linksTask.execute(new Object[0]);

					}

				});
		listView.setOnItemClickListener(itemClickListener);
		// The loading view is shown while the adapter holds no rows.
		listView.setEmptyView(loadingView);

		// Create the empty link list
		ArrayList<Link> linkList = new ArrayList<Link>();

		// Create and bind the Adapter to the ListView
		linksAdapter = new UserListAdapter(self, linkList, controllerName,
				itemId, this, this);
		linksAdapter.requestDelegate = this;
		linksAdapter.setNotifyOnChange(true);
		linksAdapter.clear();

		seeMoreButton = (Button) View.inflate(UIShowLinksList.this,
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingFooterView = View.inflate(UIShowLinksList.this,
				com.tibco.tibbr.android.R.layout.view_loading, null);

		// add footer to list
		footerSwitcher = new ViewSwitcher(UIShowLinksList.this);
		// Child 0 is the see-more button and child 1 the loading view, so the switcher starts on
		// the button.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooterView);
		seeMoreButton.setOnClickListener(seeMoreListener);

		// Added before setListAdapter runs in onNetworkChecked, which older platform versions
		// require; isSelectable false keeps the footer from acting as a list item.
		listView.addFooterView(footerSwitcher, null, false);

		// Cleared because onCreate starts a load just below, so the onResume that follows does not
		// start a second one.
		reloadOnResume = false;

		// Check connectivity before loading the links
		linksTask = new NetworkCheckTask(UIShowLinksList.this, self);
		linksTask.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Only lists of more than 10 entries, footer included, page further. Example: with
				// 20 links plus the footer, totalItemCount is 21; when the last visible position
				// is 20, 20 + 1 equals 21, and a load starts if 19 differs from pageNumber and no
				// load is already running.
				if (totalItemCount > 10) {

					if (linksAdapter != null) {

						if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
							// Load the next page unless the adapter's
							// last position has been reached
							if ((listView.getLastVisiblePosition() - 1) != linksAdapter.pageNumber) {

								if (linksAdapter != null && !loadingMore) {
									// Load the next page

									loadingMore = true;
									listActivity.refreshRequested = false;

									listActivity.linksAdapter.loadPage(true);
								}
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// The permission limits delivery to senders that hold it; onDestroy unregisters the
		// receiver.
		registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	@Override
	public void onDestroy() {
		// AQuery's cache is cleared asynchronously only when this screen is the root of its task.
		if(isTaskRoot()) 
		AQUtility.cleanCacheAsync(UIShowLinksList.this);
		// Unregistering a receiver that is not registered throws, so the failure is only logged
		// and super.onDestroy still runs.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * Called when the system runs low on memory
	 */
	public void onLowMemory() {

		// Clear all remaining image requests
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onRequestFailed(Object failedObject, IURLRequest error) {

	}

	@Override
	public void onRequestFinished(IURLRequest response) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptying the adapter brings back the loading view, through the empty view, until the
		// check and the reload finish.
		if (reloadOnResume) {
			if (linksAdapter != null) {
				linksAdapter.clear();
			}
			// Check connectivity before reloading the links
			linksTask = new NetworkCheckTask(UIShowLinksList.this, self);
			linksTask.execute(new Object[0]);
		}
	}

	private View.OnClickListener seeMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A see-more tap is a plain next-page load, not a refresh.
			listActivity.refreshRequested = false;
			listActivity.linksAdapter.loadPage(true);
		}
	};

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
		return refreshRequested;
	}

	@Override
	public void clearRefreshing() {
		refreshRequested = false;

	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	@Override
	public void onRetry() {
		// Lets scrolling to the end start a next-page load again.
		loadingMore = false;

	}

	@Override
	public void onNetworkChecked(Object result) {
		// NETOK shows the list, requests the first page without the next-page flag and binds the
		// adapter; any other result swaps in the message container unless a pull-to-refresh asked,
		// in which case the list already shown stays.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {

			listView.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			linksAdapter.loadPage(false);
			setListAdapter(linksAdapter);
			reloadOnResume = false;
		} else {
			if (!pendingRefresh) {
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		pendingRefresh = false;

	}
}

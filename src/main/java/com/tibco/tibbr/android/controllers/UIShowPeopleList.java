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
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.PeopleListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Activity to show a list of following people, list of followers
 * 
 */
public class UIShowPeopleList extends ListActivity implements
		GestureOverlayView.OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {

	/**
	 * This flag is static, so one value covers every instance of this activity. onCreate and a
	 * successful network check clear it.
	 */
	public static boolean reloadOnResume = false;
	/* Reference to the related adapter */
	private PeopleListAdapter adapter;
	private User selectedUser;
	/* Members for UI Actions and hosting the loading view */
	private ListView listView;
	private RelativeLayout loadingView;
	private TextView titleView;
	private ImageView backButton;
	private RelativeLayout messageContainer;
	/* Helper class for showing errors if any */
	private EmptyListHelper viewHelper;
	/* Member to check network availability */
	private NetworkCheckTask loader;
	/* Reference for the Gesture overlay */
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	private String controllerName;
	private int itemId;
	private RelativeLayout loadingContainer;
	private Context context = null;
	boolean refreshRequested = false;
	private boolean loadingRequested = false;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View loadingFooter;
	boolean loadingMore = false;
	// To save an instance
	private final UIShowPeopleList self;
	private int optionId;

	// This constructor sets self to current object instance
	public UIShowPeopleList() {
		super();
		// context is the activity itself and is used only from onCreate onward.
		context = this;
		self = this;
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
		return refreshRequested;
	}

	@Override
	public final void clearRefreshing() {
		this.refreshRequested = false;
	}

	@Override
	public final void onRetry() {
		this.loadingMore = false;
	}

	/*
	 * Broadcast Listener
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent i) {
			finish();
		}
	};

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	/**
	 * Invoked with the result of the network check. Loads the list when the
	 * network is available, otherwise shows the message view.
	 */
	@Override
	public final void onNetworkChecked(Object response) {
		// Only NETOK loads data. Any other state hides the list and shows the message container,
		// unless a pull-to-refresh started the check; then the existing rows stay.
		if (response.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			adapter.loadData(false);
			setListAdapter(adapter);
			// The static flag is cleared once a load starts, so the next onResume does not reload
			// again.
			reloadOnResume = false;
		} else {
			/* If user has not pulled for refresh */
			if (!loadingRequested) {
				/* Show a message to tell user of the problem */
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		// The flag is reset here, so only the refresh that set it can suppress the message.
		loadingRequested = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent replyIntent) {

		// Results, including request code 31 from item clicks, are only passed to super.
		super.onActivityResult(requestCode, resultCode, replyIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Initialize gesture overlay for the related gesture */
		gestureOverlay = new GestureOverlayView(this);

		View gestureChildView = getLayoutInflater().inflate(
				R.layout.list_custom_pulltorefresh, null);
		gestureOverlay.addView(gestureChildView);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);

		// Create gesture
		gestureLibrary = GestureLibraries.fromRawResource(this,
				R.raw.gestures);
		// finish() does not return early, so onCreate goes on building the screen even when the
		// gestures resource fails to load.
		if (!gestureLibrary.load()) {
			finish();
		}

		// The overlay wraps the inflated layout, so every findViewById call below depends on this
		// content view being set first.
		setContentView(gestureOverlay);

		viewHelper = new EmptyListHelper(context);

		messageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		((RelativeLayout) findViewById(R.id.header_plain)).bringToFront();

		/* Get the controller name and item id */
		controllerName = getIntent().getStringExtra("controller");
		// itemId is -1 when the intent carries no "id" extra.
		itemId = getIntent().getIntExtra("id", -1);

		/* Members for UI Actions */
		loadingView = (RelativeLayout) findViewById(R.id.loading_view_container);
		titleView = (TextView) findViewById(R.id.screenTitle);

		/* Set the text view text */
		if (controllerName
				.equalsIgnoreCase("TIBBR_USER_FOLLOWING")) {
			// Names are matched without regard to case. The three attendance entries compare
			// against string resources, so the extra must match the text in the current locale.
			// Any unknown name gets the following title.
			titleView.setText(context.getResources().getString(
					R.string.following_people_title));
		} else if (controllerName
				.equalsIgnoreCase("LIKE_USERS")) {
			titleView.setText(context.getResources().getString(
					R.string.likes_title));
		} else if (controllerName
				.equalsIgnoreCase(context.getResources().getString(
						R.string.calender_attending_action))) {

			titleView.setText(context.getResources().getString(
					R.string.calender_attending_action));
		} else if (controllerName
				.equalsIgnoreCase(context.getResources().getString(
						R.string.calender_may_be_attending_text))) {

			titleView.setText(context.getResources().getString(
					R.string.calender_may_be_attending_text));
		} else if (controllerName
				.equalsIgnoreCase(context.getResources().getString(
						R.string.calender_not_attending_text))) {

			titleView.setText(context.getResources().getString(
					R.string.calender_not_attending_text));
		} else if (controllerName
				.equalsIgnoreCase("TIBBR_USER_FOLLOWERS")) {
			titleView.setText(context.getResources().getString(
					R.string.followers_people_title));
		} else if (controllerName
				.equalsIgnoreCase("TIBBR_VOTE_LIST")) {
			titleView.setText(context.getResources().getString(
					R.string.voters_list_title));
			// optionId is read only for the vote list; otherwise it keeps the int default of 0
			// when passed to the adapter.
			optionId = getIntent().getIntExtra("optionId", -1);
		} else if (controllerName
				.equalsIgnoreCase("group_members")) {
			titleView.setText(context.getResources().getString(
					R.string.group_members_list_title));
		} else if (controllerName
				.equalsIgnoreCase("group_followers")) {
			titleView.setText(context.getResources().getString(
					R.string.group_followers_list_title));
		} else if (controllerName
				.equalsIgnoreCase("TIBBR_SUBJECT_FOLLOWERS")) {
			titleView.setText(context.getResources().getString(
					R.string.followers_people_title));
		} else {
			titleView.setText(context.getResources().getString(
					R.string.following_people_title));
		}
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);

		backButton.setVisibility(View.VISIBLE);

		/* Bind button click listener */
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		/* Reference the list view and bind listener to the list item */
		listView = getListView();

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public final void onRefresh() {
				// The spinner is hidden after 6000 ms, whether or not the reload has finished.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						swipeLayout.setRefreshing(false);
					}
				}, 6000);
				// Both flags are set before the check starts. refreshRequested is read by the
				// adapter, and loadingRequested keeps the current list on screen if the network
				// check fails.
				self.refreshRequested = true;
				loadingRequested = true;
				loader = new NetworkCheckTask(UIShowPeopleList.this, self.context);
				loader.execute(new Object[0]);
			}
		});

		listView.setOnItemClickListener(itemClickListener);
		listView.setEmptyView(loadingView);

		/*
		 * Initialize an array list which will be passed to the adapter and
		 * helps in mentioning that the data is loading
		 */

		ArrayList<User> list = new ArrayList<User>();

		/* Assign adapter to the list */
		adapter = new PeopleListAdapter(this.context, list,
				this.controllerName, this.itemId, this.optionId, self, this);
		adapter.requestDelegate = this;
		adapter.setNotifyOnChange(true);
		// The adapter starts empty, so the loading view set as the empty view shows until the
		// first page arrives.
		adapter.clear();

		/*
		 * Footer switching between the see more button and the loading view
		 */
		this.seeMoreButton = (Button) View.inflate(this,
				R.layout.view_see_more, null);
		this.loadingFooter = View.inflate(this, R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(this.seeMoreButton);
		footerSwitcher.addView(this.loadingFooter);
		seeMoreButton.setOnClickListener(seeMoreListener);
		// The footer is not selectable as a row; taps go to the button's listener. It is added
		// before setListAdapter runs in onLoadResult, because older Android versions reject
		// footers added after an adapter is set.
		listView.addFooterView(footerSwitcher, null, false);

		/* Reset the boolean for loading data on resume */
		reloadOnResume = false;

		/* Call for data retrieval */
		loader = new NetworkCheckTask(this, context);
		loader.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount counts the footer too. Scroll paging starts only past 10 rows,
				// such as 10 users plus the footer, so shorter lists never page on scroll.
				if (totalItemCount > 10 && self.adapter != null) {
					// adapter.pageType is compared with totalItemCount - 1, which is the data row
					// count without the footer. When they are equal the list counts as fully
					// loaded. For example, 25 users plus the footer give 26, so a pageType of 25
					// stops paging.
					if (self.adapter.pageType != (totalItemCount - 1)) {
						// The next page loads only when the footer is the last visible row, the
						// row before it is not at pageType, and no load is running. loadingMore
						// stays true until resetLoadingMore is called, so repeated onScroll calls
						// at the bottom start a single request.
						if (((listView.getLastVisiblePosition() + 1) == totalItemCount)
								&& listView.getLastVisiblePosition() - 1 != self.adapter.pageType
								&& !loadingMore) {
							loadingMore = true;
							// The refresh flag is cleared so isRefreshRequested reports false
							// while this page is appended.
							self.clearRefreshing();
							self.adapter.loadData(true);
						}
					} else {
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton
								.setText(getString(R.string.no_more_people_text));
						// The ViewSwitcher holds the button at index 0 and the loading view at
						// index 1. Stepping back puts the button with its final text into view.
						if (self.footerSwitcher.getCurrentView() == self.loadingFooter) {
							self.footerSwitcher.showPrevious();
						}
					}
				}
			}
		});
		/*
		 * Register the logout broadcast listener
		 */
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// The receiver is unregistered in onDestroy.
		registerReceiver(logoutReceiver, iFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}
		/* Unregister the logout event */
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch lets super.onDestroy still run.
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * To handle the swipe gesture to finish this activity
	 */
	public void onGesturePerformed(GestureOverlayView arg0, Gesture gesture) {

		/* Get the prediction */
		ArrayList<Prediction> predictionList = gestureLibrary
				.recognize(gesture);

		/* Get all predictions and set accordingly */
		for (Prediction prediction : predictionList) {
			// Only predictions scoring above 1.0 with the name "swipe" close the screen.
			if (prediction.score > 1.0) {
				String result = prediction.name.toString();

				/* If it is swipe gesture */
				if (result.equalsIgnoreCase("swipe")) {
					this.finish();
				}
			}
		}
	}

	/**
	 * Clears the image cache when memory runs low
	 */
	public void onLowMemory() {
		// Clear image cache
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * Clear memory on pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		/* Clear memory */
		System.gc();
	}

	@Override
	public void onRequestFailed(Object request, IURLRequest response) {
	}

	@Override
	public void onRequestFinished(IURLRequest response) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is cleared before reloading, so the loading empty view shows while the reload
		// runs.
		if (reloadOnResume) {
			/* If wall items are already loaded, clear and re load them again */
			if (adapter != null) {
				adapter.clear();
			}
			/* Call for data retrieval */
			loader = new NetworkCheckTask(this, context);
			loader.execute(new Object[0]);
		}
	}
	
	private android.view.View.OnClickListener seeMoreListener = new android.view.View.OnClickListener() {

		@Override
		public final void onClick(View arg0) {
			self.clearRefreshing();
			self.adapter.loadData(true);
		}

	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public final void onItemClick(final AdapterView<?> parent,
				final View view, final int position, final long id) {

			/* Get the selected item */
			self.selectedUser = (User) parent.getAdapter()
					.getItem(position);

			/* Launch activity to show item details */
			if (self.selectedUser != null) {

				// check whether tablet or phone
				if (TibbrUtils.isTablet(context)) {
					// tablet handling
					Intent userIntent = new Intent(self.context,
							UIPeopleWallScreen.class);

					userIntent.putExtra("userId",
							self.selectedUser.id);
					userIntent.putExtra("userName",
							self.selectedUser.login);
					userIntent.putExtra("displayName",
							self.selectedUser.fullName);
					userIntent.putExtra("isFromPeopleMenu", true);
					startActivity(userIntent);
				} else {
					// phone handling
					Intent mIntent = new Intent(self.context,
							UIUserWallScreenPager.class);

					// Phone screens get the whole User object; tablet screens above get only its
					// id, login and display name.
					mIntent.putExtra("userModel", self.selectedUser);
					startActivityForResult(mIntent, 31);
				}
			}
		}
	};

}

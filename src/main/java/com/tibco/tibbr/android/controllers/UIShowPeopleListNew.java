package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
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
 * Fragment to show a list of subject followers
 * 
 */
public class UIShowPeopleListNew extends ListFragment implements
		GestureOverlayView.OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {

	/**
	 * This static flag is separate from UIShowPeopleList's and shared by every instance of this
	 * fragment. A successful network check clears it.
	 */
	public static boolean reloadOnResume = false;
	private int subjectId;
	/* Reference to the related adapter */
	private PeopleListAdapter adapter;
	private User selectedUser;
	/* Members for UI Actions and hosting the loading view */
	private ListView listView;
	private RelativeLayout loadingView;
	private RelativeLayout messageContainer;
	/* Helper class for showing errors if any */
	private EmptyListHelper viewHelper;
	/* Member to check network availability */
	private NetworkCheckTask loader;
	private GestureLibrary gestureLibrary;
	private RelativeLayout loadingContainer;
	private Context context = null;
	boolean refreshRequested = false;
	private boolean loadingRequested = false;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View loadingFooter;
	boolean loadingMore = false;
	// To save an instance
	private final UIShowPeopleListNew self;
	private int optionId;

	// This constructor sets self to current object instance
	public UIShowPeopleListNew() {
		super();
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
	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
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
			getActivity().finish();
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Read the subject from the fragment arguments
		subjectId = getArguments().getInt("subjectId");

		View view = inflater.inflate(
				R.layout.list_custom_pulltorefresh_subject, container, false);

		// context stays null until this runs; the adapter, helper and listeners built later read
		// it.
		this.context = this.getActivity();

		return view;

	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent replyIntent) {
		super.onActivityResult(requestCode, resultCode, replyIntent);
	}

	/**
	 * Invoked with the result of the network check. Loads the list when the
	 * network is available, otherwise shows the message view.
	 */
	@Override
	public final void onNetworkChecked(Object response) {
		if (response.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			adapter.loadData(false);
			setListAdapter(adapter);
			// The static flag is cleared once a load starts, so a later reload check does not
			// repeat it.
			reloadOnResume = false;
		} else {
			/* If user has not pulled for refresh */
			if (!loadingRequested) {
				/* Show a message to tell user of the problem */
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		// The flag is reset here, so only the refresh that set it can suppress the no-network
		// message.
		loadingRequested = false;
	}


	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		viewHelper = new EmptyListHelper(context);

		messageContainer = (RelativeLayout) getActivity().findViewById(
				R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		((RelativeLayout) getActivity().findViewById(R.id.header_plain))
				.setVisibility(View.GONE);

		loadingContainer = (RelativeLayout) getActivity().findViewById(
				R.id.loadingContainer);

		/* Reference the list view and bind listener to the list item */
		listView = getListView();

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public final void onRefresh() {

				ConnectivityManager cManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cManager.getActiveNetworkInfo();
				// With no active network the spinner stops at once and a toast shows. No check
				// starts, so loadingRequested stays false.
				if (info == null) {
					swipeLayout.setRefreshing(false);
					Toast.makeText(
							context,
							context.getString(R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				} else {
					// The spinner is hidden after 6000 ms, whether or not the reload has finished.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							swipeLayout.setRefreshing(false);
						}
					}, 6000);
					self.refreshRequested = true;
					loadingRequested = true;
					loader = new NetworkCheckTask(UIShowPeopleListNew.this,
							self.context);
					loader.execute(new Object[0]);
				}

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
				"TIBBR_SUBJECT_FOLLOWERS", this.subjectId,
				this.optionId, self, this);
		// The adapter always lists subject followers, with subjectId as the item id. optionId is
		// never assigned in this class, so it passes 0.
		adapter.requestDelegate = this;
		adapter.setNotifyOnChange(true);
		// The adapter starts empty until the first page arrives.
		adapter.clear();

		/*
		 * Footer switching between the see more button and the loading view
		 */
		this.seeMoreButton = (Button) View.inflate(getActivity(),
				R.layout.view_see_more, null);
		this.loadingFooter = View
				.inflate(getActivity(), R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(this.seeMoreButton);
		footerSwitcher.addView(this.loadingFooter);
		seeMoreButton.setOnClickListener(seeMoreListener);
		// The footer is added before the adapter is set in onLoadResult; older Android versions
		// reject footers added after that.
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
				// This is the same paging rule as the activity. Past 10 rows, a pageType equal to
				// totalItemCount - 1 means the end was reached. With 25 users plus the footer, a
				// pageType of 25 shows the "no more people" text.
				if (totalItemCount > 10 && self.adapter != null) {
					if (self.adapter.pageType != (totalItemCount - 1)) {
						if (((listView.getLastVisiblePosition() + 1) == totalItemCount)
								&& listView.getLastVisiblePosition() - 1 != self.adapter.pageType
								&& !loadingMore) {
							// loadingMore blocks further page loads from repeated onScroll calls
							// until resetLoadingMore runs.
							loadingMore = true;
							self.clearRefreshing();
							self.adapter.loadData(true);
						}
					} else {
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton
								.setText(getString(R.string.no_more_people_text));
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
		// The receiver is unregistered further down, inside a try block.
		getActivity().registerReceiver(logoutReceiver, iFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (reloadOnResume) {
			/* If wall items are already loaded, clear and re load them again */
			if (adapter != null) {
				// The list is cleared before reloading so stale rows are not shown.
				adapter.clear();
			}
			/* Call for data retrieval */
			loader = new NetworkCheckTask(this, context);
			loader.execute(new Object[0]);
		}
	}

	/**
	 * To handle the swipe gesture to finish the hosting activity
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
					this.getActivity().finish();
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

	
	@Override
	public final void onPause() {
		super.onPause();
		/* Stop the pending load of the adapter */
		if (this.adapter != null) {
			PeopleListAdapter adapter = this.adapter;
			// A pending adapter task is cancelled so no page request keeps running past this
			// point.
			if (adapter.dataLoader != null) {
				adapter.dataLoader.cancel(true);
			}
		}
		/* Clear memory */
		System.gc();
	}

	@Override
	public final void onDestroyView() {
		if (getActivity().isTaskRoot()) {
			AQUtility.cleanCacheAsync(getActivity());
		}
		/* Unregister the logout event */
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch lets the super call still run.
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	@Override
	public void onRequestFailed(Object request, IURLRequest response) {
	}

	@Override
	public void onRequestFinished(IURLRequest response) {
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
			self.selectedUser = (User) parent.getAdapter().getItem(position);

			/* Launch activity to show item details */
			if (self.selectedUser != null) {

				// check whether tablet or phone
				if (TibbrUtils.isTablet(context)) {
					// tablet handling
					Intent userIntent = new Intent(self.context,
							UIPeopleWallScreen.class);

					userIntent.putExtra("userId", self.selectedUser.id);
					userIntent.putExtra("userName",
							self.selectedUser.login);
					userIntent.putExtra("displayName", self.selectedUser.fullName);
					userIntent.putExtra("isFromPeopleMenu", true);
					startActivity(userIntent);
				} else {
					// phone handling
					Intent mIntent = new Intent(self.context,
							UIUserWallScreenPager.class);

					mIntent.putExtra("userModel", self.selectedUser);
					startActivityForResult(mIntent, 31);
				}
			}
		}
	};

}

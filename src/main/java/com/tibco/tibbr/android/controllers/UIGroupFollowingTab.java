/*
 * Shows the groups the logged-in user follows in a paged list, and loads only after a network
 * check succeeds. Setup, onResume with needsReload and pull-to-refresh each start a
 * NetworkCheckTask. Its result comes back through onNetworkChecked, which either asks the
 * GroupListAdapter for the first page or shows the custom message container. Later pages come from
 * the see-more footer or from scrolling to the end of the list. A broadcast receiver, registered
 * and unregistered in step with onStart and onStop, fills in the following-count title.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.GroupListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The adapter is built with this fragment as its collaborator and reads the list, footer switcher,
 * message container and refreshing flag through the overridden getters below.
 */
public class UIGroupFollowingTab extends Fragment implements IListDelegate,
		INetChecker, Retryable {
	private GroupListAdapter adapter;
	private ListView listView;
	private RelativeLayout titleLayout;
	private TextView countTitle;
	protected Subject selectedGroup;
	private Context context;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View loadingView;
	/**
	 * Set by pull-to-refresh so that a failed check during a refresh keeps the current list on
	 * screen instead of swapping in the message container; onNetworkChecked resets it after every
	 * result.
	 */
	private boolean ignoreUpdate = false;
	/**
	 * Read in onResume to decide whether to clear the list and check the network again; this class
	 * only ever sets it to false.
	 */
	public boolean needsReload = false;
	/**
	 * Guards scroll-triggered page loads: set when a next page is requested and cleared only when
	 * onRetry is called.
	 */
	boolean loadingMore;
	private NetworkCheckTask fetchTask;
	private RelativeLayout loadingViewContainer;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	/**
	 * True after a pull-to-refresh and false for next-page loads; the adapter reads it through
	 * isRefreshing and resets it through clearRefreshing.
	 */
	boolean refreshing = false;
	/**
	 * Prevents a double registration or an unregister of a receiver that is not registered, since
	 * onActivityCreated and onStart can both register it.
	 */
	private boolean receiverRegistered = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.list_custom_no_header, container,
				false);

		// The context is captured here because onActivityCreated and the listeners use it, and
		// they all run after this method.
		this.context = getActivity();
		return view;
	}

	// Handle notification of a network connection check.
	@Override
	public void onNetworkChecked(Object state) {
		// Only NETOK leads to a load; every other state counts as offline.
		if (state
				.equals(com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState.NETOK)) {
			// Passing false asks for the first page; the paging paths pass true.
			adapter.loadPage(false);

			// The adapter is attached only once a check succeeds, so until then the list shows its
			// empty view, the loading container.
			listView.setAdapter(adapter);
			needsReload = false;
		} else {
			// During a pull-to-refresh a failed check leaves the list as it is.
			if (!ignoreUpdate) {
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}

		}
		ignoreUpdate = false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		customMessageContainer = (RelativeLayout) getView().findViewById(
				R.id.customMessageContainer);
		// The message container starts hidden and is raised above the list so it covers it when it
		// is shown offline.
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		listView = (ListView) getView().findViewById(android.R.id.list);

		titleLayout = (RelativeLayout) getView().findViewById(
				R.id.listviewTitlelayout);
		countTitle = (TextView) getView().findViewById(
				R.id.countTitleTextView);

		titleLayout.bringToFront();
		// The count title stays hidden until the receiver gets a positive count.
		titleLayout.setVisibility(View.INVISIBLE);

		loadingViewContainer = (RelativeLayout) getView().findViewById(
				R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(
				R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView()
				.findViewById(R.id.swipe_container);

		// Swipe layout colors
		swipeContainer.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);

		// Adding refresh listener so that action taken when view is pulled
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped after a fixed 6 seconds, whether or not the reload has
				// finished by then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
					}
				}, 6000); // Delay in millis

				refreshing = true;
				ignoreUpdate = true;
				fetchTask = new NetworkCheckTask(UIGroupFollowingTab.this, context);
				fetchTask.execute(new Object[0]);
			}
		});

		listView.setOnItemClickListener(itemClickListener);

		// While the list is empty, for example before the first check succeeds, the loading
		// container is shown in its place.
		listView.setEmptyView(loadingViewContainer);             

		// set up the list of items.
		ArrayList<Subject> followingItems = new ArrayList<Subject>();
		adapter = new GroupListAdapter(context, followingItems,
				"GROUP_FOLLOWING_TAB", AppSettings.getLoggedInUserId(), this, this);
		adapter.setNotifyOnChange(true);
		// The adapter starts empty; the rows come from loadPage.
		adapter.clear();

		seeMoreButton = (Button) View.inflate(getActivity(),
				R.layout.view_see_more, null);
		loadingView = View.inflate(getActivity(), R.layout.view_loading,
				null);

		// The footer holds two children in this order, see-more button first and loading view
		// second, and the adapter switches between them.
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);

		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// The footer is added before any adapter is attached, which older ListView versions
		// require. Passing false makes it unselectable, so clicks on it reach no item.
		listView.addFooterView(footerSwitcher, null, false);

		needsReload = false;
		// The first load starts here. Its result arrives asynchronously in onNetworkChecked.
		fetchTask = new NetworkCheckTask(this, context);
		fetchTask.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int first, int slice, int total) {
            	// For example, with total 25 and last visible position 24 the end test passes (24
            	// + 1 == 25), but if adapter.pageNumber is 23 the load is skipped because 24 - 1
            	// == 23.
            	if (total > 10 && adapter != null) {
            		// loadingMore blocks repeat triggers while scrolling until onRetry()
            		// is called. The pageNumber comparison also skips the load when lastVisible -
            		// 1 equals it.
            		if (listView.getLastVisiblePosition() + 1 == total && listView.getLastVisiblePosition()-1 != adapter.pageNumber && !loadingMore) {
            			loadingMore = true;
            			refreshing = false;
            			adapter.loadPage(true);
            		}

            	}
            }
        });		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("following_count");
		// This receiver is unregistered in onStop and registered again in onStart;
		// receiverRegistered keeps both calls paired.
		context.registerReceiver(followingCountReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		receiverRegistered = true;
	}
	
	/**
	 * A missing count or a count of 0 leaves the title hidden, because getIntExtra falls back to
	 * -1. A count of 7 shows the following_text string formatted with 7.
	 */
	private BroadcastReceiver followingCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getExtras() != null) {
				if (intent.getIntExtra("count", -1) > 0){
					titleLayout.setVisibility(View.VISIBLE);
					countTitle.setText(context.getResources().getString(R.string.following_text, intent.getIntExtra("count", -1)));
				}
			}
		}
	};

	// Handle item selection.
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A click on the footer gives null here, because it was added with null data, so it
			// opens nothing.
			selectedGroup = (Subject) parent.getAdapter().getItem(
					position);
			if (selectedGroup != null) {
				// Tablets open the tablet group screen and phones open UIGroupScreen; both get
				// only the group id.
				if (TibbrUtils.isTablet(context)) {
					Intent intent = new Intent(context, UIGroupTabletScreen.class);
					intent.putExtra("groupId", selectedGroup.id);
					startActivity(intent);
				} else {
					
					// navigate to the selected group's screen.
					Intent nextIntent = new Intent(context, UIGroupScreen.class);
					nextIntent.putExtra("groupId", selectedGroup.id);
					startActivity(nextIntent);
				}
	
			}
		}
	};

	// Handle click of the see more button
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshing = false;
			// This loads the next page directly, with no network check and no loadingMore guard.
			adapter.loadPage(true);
		}
	};

	// Handle resume of this screen.
	@Override
	public void onResume() {
		super.onResume();

		// The list is cleared at once, and the new first page arrives only after the network check
		// succeeds.
		if (needsReload) {
			if (adapter != null) {
				adapter.clear();
			}

			fetchTask = new NetworkCheckTask(this, context);
			fetchTask.execute(new Object[0]);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start, onActivityCreated has already registered the receiver, so this only
		// registers it again after an onStop.
		if (!receiverRegistered && context != null) {
			context.registerReceiver(followingCountReceiver, new IntentFilter("following_count"), AppConstants.APP_BROADCAST_PERMISSION, null);
			receiverRegistered = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (receiverRegistered) {
			// After this runs the receiver gets no broadcasts while the fragment is stopped, so a
			// count sent during that time is missed.
			context.unregisterReceiver(followingCountReceiver);
			receiverRegistered = false;
		}
	}

	// Return the list
	@Override
	public ListView getListView() {
		return this.listView;
	}

	// Return the see more button
	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	//Return the footer switcher
	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public boolean isRefreshing() {
		return refreshing;
	}
	
	@Override
	public void clearRefreshing() {
		refreshing = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
	
	@Override
	public void onRetry() {
		// The adapter calls this to allow the next scroll-triggered load.
		loadingMore = false;
	}
}

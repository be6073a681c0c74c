/*
 * Shows paged search results in a list. A broadcast carrying a search query clears the
 * PeopleSearchAdapter, stores the query on it and starts the first page, and a second broadcast
 * empties the list. onActivityCreated creates the adapter, the footer and the loading views that
 * the receivers and onNetworkChecked use, and marks the first load as pending until a network
 * check succeeds. The adapter calls back through the IListDelegate, INetChecker and Retryable
 * methods to reach the footer, the message container and the loadingMore and searchRequested
 * flags. Reaching the last row or tapping the footer button requests the next page, and tapping a
 * row opens a group screen for that item.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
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

import com.androidquery.callback.BitmapAjaxCallback;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters.PeopleSearchAdapter;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Tablet version of the Group Search Tab
 */
public class UITabletGroupSearchTab extends ListFragment implements
		IListDelegate, INetChecker, Retryable {

	/**
	 * Set from getActivity() in onCreateView, which runs before onActivityCreated passes it to the
	 * adapter; also used for the toast and the row-click intent.
	 */
	private Context context = null;

	/* View for Loading Data */
	private View loadingView;

	/* List View */
	private ListView listView;

	private EmptyListHelper searchHelper;

	/**
	 * Child 0 of footerSwitcher; hidden at setup, later reused by the scroll listener for the
	 * no-more-results text, and handed out through getSeeMoreButton.
	 */
	private Button seeMoreButton;

	/**
	 * Handed out through getCustomMessageContainer; starts hidden.
	 */
	private RelativeLayout customMessageContainer;

	private RelativeLayout loadingContainer;

	/* Container for Loading View */
	private RelativeLayout loadingViewContainer;

	/**
	 * Holds the see-more button as child 0 and the loading view as child 1, so showPrevious moves
	 * from the loading view back to the button.
	 */
	private ViewSwitcher footerSwitcher;

	/* Loading Handler */
	private Handler loadingHandler = new Handler() {

		// Any message shows the loading container because the message code is ignored, so the
		// search receiver can send an empty message 0.
		@Override
		public final void handleMessage(Message msg) {
			loadingViewContainer.setVisibility(View.VISIBLE);
		}
	};

	/* Search Bar State */
	public static boolean isSearching = false;

	/* PeopleSearchAdapter for Search */
	private PeopleSearchAdapter adapter;

	/**
	 * Set true in onActivityCreated and cleared once onNetworkChecked loads page one. onNetworkChecked
	 * reads it to decide whether to reload from page one.
	 */
	private boolean pendingInitialLoad = false;

	/**
	 * Set before a scroll-triggered next-page load, so the repeated onScroll calls made while the
	 * last row stays visible start no further load; onRetry clears it.
	 */
	boolean loadingMore;

	/**
	 * Reported by isRefreshing; cleared before each next-page request and by clearRefreshing.
	 */
	boolean searchRequested = false;

	/**
	 * Registered with a null scheduler, so onReceive runs on the main thread, the same thread as
	 * the views it touches.
	 */
	BroadcastReceiver searchReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String query = intent.getStringExtra("searchQuery");

			// A broadcast without a searchQuery extra leaves the current results as they are.
			if (query != null) {
				loadingHandler.sendEmptyMessage(0);
				// Clearing before storing the new query keeps rows from the previous query out of
				// the new results; loadPage(false) is the first-page form, while next-page loads
				// here pass true.
				adapter.clear();
				adapter.searchQuery = query;
				adapter.loadPage(false);
			}
		}
	};

	BroadcastReceiver clearListReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The null check skips the clear and the hiding when no adapter exists yet.
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				loadingViewContainer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Inflates list_search without attaching it to container, because the fragment manager adds
	 * the returned view itself.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflate,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflate.inflate(com.tibco.tibbr.android.R.layout.list_search, container, false);
		context = getActivity();
		return v;
	}

	/**
	 * Only NETOK can start a load; any other state shows a short no-connection toast. On the first
	 * check after onActivityCreated, pendingInitialLoad is true and peopleRequest is null, so the
	 * first block is skipped and the null-request block loads page one and clears the flag. A
	 * later NETOK check with a finished request and the flag cleared loads nothing.
	 */
	@Override
	public final void onNetworkChecked(Object result) {
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			loadingViewContainer.setVisibility(View.VISIBLE);
			// A pending or running request is left alone, so a restart from page one happens only
			// after the earlier request has finished and only while the initial load is still
			// pending.
			if (pendingInitialLoad && adapter.peopleRequest != null
					&& adapter.peopleRequest.getStatus() != AsyncTaskBase.Status.PENDING
					&& adapter.peopleRequest.getStatus() != AsyncTaskBase.Status.RUNNING) {
				adapter.clear();
				adapter.loadPage(false);
				pendingInitialLoad = false;
			}
			// A null request means nothing has been loaded yet. The first page is started and the
			// initial load is no longer pending, so a later check does not repeat it.
			if (adapter.peopleRequest == null) {
				adapter.clear();
				adapter.loadPage(false);
				pendingInitialLoad = false;
			}
		} else {
			Toast.makeText(context,
					getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both receivers require AppConstants.APP_BROADCAST_PERMISSION, so only broadcasters
		// holding that permission reach them; onDestroy unregisters them.
		final IntentFilter status = new IntentFilter();
		status.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
		getActivity().registerReceiver(searchReceiver, status, AppConstants.APP_BROADCAST_PERMISSION, null);

		final IntentFilter clearListFilter = new IntentFilter();
		clearListFilter.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
		getActivity().registerReceiver(clearListReceiver, clearListFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		searchHelper = new EmptyListHelper(context);

		customMessageContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Brought to front so that when it is shown it draws above its sibling views.
		customMessageContainer.bringToFront();

		loadingViewContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		/* Initialise the ListView and Adapter */
		listView = this.getListView();

		listView.setOnItemClickListener(itemClickListener);
		// While the adapter has no rows, the ListView shows loadingViewContainer in place of the
		// list and updates it when the data set changes, which can override the manual
		// setVisibility calls in this class.
		listView.setEmptyView(loadingViewContainer);

		// Starts from an empty backing list; this fragment is passed for two constructor
		// arguments, through which the adapter reaches the callback methods below.
		ArrayList<UserProfile> source = new ArrayList<UserProfile>();
		adapter = new PeopleSearchAdapter(this.context, source, this, this);
		adapter.setNotifyOnChange(true);

		/* Initialise View Switcher for Loading Footer */
		seeMoreButton = (Button) View.inflate(getActivity(),
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingView = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(getActivity());
		// The order of adding fixes the child indexes: the button is child 0 and is displayed
		// first, and the loading view is child 1.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setVisibility(View.GONE);
		seeMoreButton.setOnClickListener(seeMoreClickListener);

		// Added before setListAdapter, which older ListView versions require; false makes the
		// footer unselectable, so clicks on it never reach itemClickListener.
		listView.addFooterView(footerSwitcher, null, false);

		// The list is emptied and marked pending but not loaded here; the first page waits for a
		// NETOK result in onNetworkChecked.
		adapter.clear();
		pendingInitialLoad = true;
		setListAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer. With 7 results there are 8 items, at most
				// 10, so the else branch returns the footer to the button and shows the
				// no-more-results text. With 20 results there are 21 items: when the footer at
				// position 20 is the last visible row, 20 + 1 equals 21, so the next page is
				// requested unless loadingMore is set or 20 equals adapter.selectedPosition.
				if (totalItemCount > 10 && adapter != null) {
					/*
					 * If we are at the last item in the adapter. Check If We
					 * are at the last selected position of the List View.
					 */
					if (((listView.getLastVisiblePosition() + 1 == totalItemCount && listView
							.getLastVisiblePosition() != adapter.selectedPosition))
							&& !loadingMore) {
						// Set first so that later onScroll calls skip the request; searchRequested
						// is cleared so isRefreshing reports false for this next-page load.
						loadingMore = true;
						searchRequested = false;
						adapter.loadPage(true);
					}
				} else {
					if (footerSwitcher.getCurrentView() == loadingView)
						footerSwitcher.showPrevious();
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_result_text));
				}
			}
		});

		loadingViewContainer.setVisibility(View.GONE);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Pairs with the two registerReceiver calls in onActivityCreated, which must have run,
		// because unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		getActivity().unregisterReceiver(searchReceiver);
		getActivity().unregisterReceiver(clearListReceiver);
	}

	@Override
	public void onLowMemory() {
		// Clears the AQuery bitmap cache before passing the event on.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * Handle Item Click events for List View.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Holds the last clicked item between clicks; it is overwritten on every click.
		private UserProfile item; // clicked item from List

		// parent.getAdapter() returns the ListView's footer-aware adapter, so position maps to the
		// right row, and a null item starts nothing. The item's id, displayName and login are sent
		// as groupId, groupDisplayName and groupName, and the screen is started for a result with
		// request code 31.
		@Override
		public final void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			/* Return Item at a particular Position in the ListView */
			item = (UserProfile) parent.getAdapter().getItem(position);
			if (item != null) {
				Intent intent = new Intent(context, UIGroupTabletScreen.class);
				intent.putExtra("groupId", item.id);
				intent.putExtra("groupDisplayName", item.displayName);
				intent.putExtra("groupName", item.login);
				startActivityForResult(intent, 31);
			}
		}
	};

	/**
	 * Returns null until onActivityCreated has created the footer.
	 */
	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/**
	 * see more button click listener implementation.
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		// Requests the next page the same way the scroll listener does, but leaves loadingMore
		// untouched.
		@Override
		public final void onClick(View v) {
			searchRequested = false;

			adapter.loadPage(true);
		}
	};

	/**
	 * Reports searchRequested, which each next-page request clears first.
	 */
	@Override
	public final boolean isRefreshing() {
		return searchRequested;
	}

	@Override
	public final void clearRefreshing() {
		searchRequested = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	/**
	 * Clearing loadingMore lets the next scroll to the last row request the page again.
	 */
	@Override
	public final void onRetry() {
		loadingMore = false;
	}

}

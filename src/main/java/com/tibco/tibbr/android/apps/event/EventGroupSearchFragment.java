/*
 * Fragment that lists group search results for the key passed in its arguments and opens a tapped
 * group in UIEventAppActivity. onCreateView reads the key. onActivityCreated wires the list, a
 * footer that switches between a see-more button and a loading view, and a GroupListAdapter that
 * gets the key as its search term. Loading starts only after NetworkCheckTask reports back through
 * onNetworkChecked: on NETOK the adapter loads the first page and is attached, otherwise a message
 * replaces the list. Later pages load from the see-more button or from scrolling to the end, and
 * loadingMore stops scrolling from requesting again until onRetry clears it.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters.GroupListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;

public class EventGroupSearchFragment extends Fragment implements
		IListDelegate, INetChecker, Retryable {

	// Adapter for the list view
	private GroupListAdapter adapter;

	private boolean viewCreated;

	private NetworkCheckTask loadTask;

	private ListView listView;

	private RelativeLayout loadingContainer;

	/**
	 * Set when scrolling triggers a page load and cleared only in onRetry, so at most one
	 * scroll-triggered load happens until then.
	 */
	boolean loadingMore;

	private ViewSwitcher footerSwitcher;

	private Button seeMoreButton;

	private RelativeLayout messageContainer;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter item is cast to Subject; a null item is skipped.
			selectedGroup = (Subject) parent.getAdapter().getItem(position);
			if (selectedGroup != null) {

				int groupId = selectedGroup.id;
				// Start a new activity to view the group

				Intent intent = new Intent(context,
						UIEventAppActivity.class);
				// The group id and the search-type constant tell UIEventAppActivity what to show.
				intent.putExtra("groupID", groupId);
				intent.putExtra("searchType",
						AppConstants.searchEventGroupAction);
				context.startActivity(intent);
				

			}
		}
	};

	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// User clicked the see more button
			loadPending = false;
			adapter.loadPage(true);
		}
	};

	private View loadingView;

	private boolean netFailed = false;

	boolean loadPending = false;

	protected Subject selectedGroup;

	/**
	 * Public so other code can ask for a reload; onResume checks it and a successful network check
	 * clears it.
	 */
	public boolean needsRefresh = false;

	String searchKey = null;

	@Override
	public ListView getListView() {
		return listView;
	}

	private Context context;

	@Override
	public final View onCreateView(LayoutInflater infalInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {
		View view = infalInflater.inflate(
				com.tibco.tibbr.android.R.layout.event_search_list_layout, viewGroup, false);
		this.context = getActivity();
		// getArguments is dereferenced, so the fragment must be created with an arguments bundle;
		// a missing searchKey just leaves the term null.
		searchKey = getArguments().getString("searchKey");
		return view;
	}

	/**
	 * Sets up the list, its footer and the adapter, then checks the network.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		viewCreated = true;
		messageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		messageContainer
				.setVisibility(RelativeLayout.GONE);
		messageContainer.bringToFront();
		listView = (ListView) getView().findViewById(
				android.R.id.list);

		loadingContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

		listView.setOnItemClickListener(itemClickListener);
		// While the adapter has no rows, the loading container is shown in place of the list.
		listView.setEmptyView(loadingContainer);

		ArrayList<Subject> groupList = new ArrayList<Subject>();

		adapter = new GroupListAdapter(context, groupList,
				"GROUP_DIRECTORY", AppSettings.getLoggedInUserId(),
				EventGroupSearchFragment.this,
				EventGroupSearchFragment.this);

		adapter.setNotifyOnChange(true);
		adapter.clear();

		// Add a footer that switches between the see more button and a
		// loading view.
		seeMoreButton = (Button) View.inflate(getActivity(),
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingView = View.inflate(getActivity(),
				com.tibco.tibbr.android.R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);

		// Added as a non-selectable footer, so taps on it do not reach itemClickListener.
		listView.addFooterView(footerSwitcher, null, false);

		needsRefresh = false;
		adapter.searchTerm = searchKey;
		// The first page loads only after the network check reports NETOK in onNetworkChecked.
		loadTask = new NetworkCheckTask(this, context);
		loadTask.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Requires more than 10 items, so a short first page never triggers an automatic
				// load.
				if (totalItemCount > 10 && adapter != null) {
					// See if it's time load more
					int lastVisibleItemPos = listView
							.getLastVisiblePosition();
					// totalItemCount includes the footer: with 20 rows plus the footer, the test
					// passes when position 20 is the last visible one, unless adapter.pageNumber
					// is 19.
					if (lastVisibleItemPos + 1 == totalItemCount
							&& lastVisibleItemPos - 1 != adapter.pageNumber) {
						if (!loadingMore) {
							loadingMore = true;
							loadPending = false;
							adapter.loadPage(true);
						}
					}

				}
			}
		});

	}

	/**
	 * Reloads the list when a refresh is pending.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Without needsRefresh, resuming keeps the current rows; with it, the rows are cleared and
		// the network is checked again before reloading.
		if (needsRefresh) {
			if (adapter != null) {
				adapter.clear();
			}
			loadTask = new NetworkCheckTask(this, context);
			loadTask.execute(new Object[0]);
		}
	}


	public final void onNetworkChecked(Object netStatus) {

		// netStatus must not be null, since equals is called on it.
		if (netStatus
				.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// The first page is requested with false, while see-more and scroll loads pass true.
			adapter.loadPage(false);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			needsRefresh = false;
			// Reset once the network is up again, so a later failure is shown.
			netFailed = false;
		} else {

			// Only flag network failure if it isn't already known
			if (!netFailed) {
				// Hide the list view and display a message to the user
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
				netFailed = true;
			}
		}
	}

	/**
	 * Lets a scroll-triggered load start again; until this is called, reaching the end of the list
	 * requests no more pages.
	 */
	public final void onRetry() {
		loadingMore = false;
	}

	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	public final boolean isRefreshing() {
		return loadPending;
	}

	public final void clearRefreshing() {
		loadPending = false;
	}

	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}
}

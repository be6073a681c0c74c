/*
 * Shows search results held as UserProfile items in a paged list driven by broadcasts. The search
 * receiver stores the query on the PeopleSearchAdapter and loads its first page, and the clear
 * receiver empties the list. Both receivers are registered on the activity in onActivityCreated
 * and unregistered in onDestroy. When a network check reports success, onNetworkChecked loads the
 * first page, or reloads it once the previous request has finished. Later pages come from
 * scrolling to the end, which loadingMore gates until onRetry, or from the see-more button.
 */
package com.tibco.tibbr.android.controllers;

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
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.PeopleSearchAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIGroupSearchTab extends ListFragment implements IListDelegate,
		INetChecker, Retryable {
	private PeopleSearchAdapter adapter;
	private ListView listView;
	private Context context = null;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View loadingView;
	private RelativeLayout loadingViewContainer;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	/**
	 * Set in onActivityCreated and after the first load, so that later successful checks reload
	 * the results.
	 */
	private boolean needsReload = false;
	private EmptyListHelper helper;
	boolean loadingMore;
	/**
	 * Returned by isRefreshing to the adapter; every assignment in this class sets it to false.
	 */
	boolean loadMorePending = false;
	public static boolean searchActive = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_search, container, false);
		this.context = getActivity();
		return view;
	}

	@Override
	public void onNetworkChecked(Object state) {
		if (state
				.equals(com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState.NETOK)) {
			// The loading view is shown before any load is chosen, even if neither branch below
			// starts one.
			loadingViewContainer.setVisibility(View.VISIBLE);

			// A reload happens only when the earlier request has finished, so two requests never
			// fill the adapter at the same time.
			if (needsReload && adapter.peopleRequest != null
					&& adapter.peopleRequest.getStatus() != AsyncTaskBase.Status.PENDING
					&& adapter.peopleRequest.getStatus() != AsyncTaskBase.Status.RUNNING) {
				adapter.clear();
				adapter.loadPage(false);
			}
			// When no request has been made yet, this is the first load. needsReload is then set
			// so that later checks take the reload branch above.
			if (adapter.peopleRequest == null) {
				adapter.clear();
				adapter.loadPage(false);
				needsReload = true;
			}
		} else {
			Toast.makeText(context,
					getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		IntentFilter searchFilter = new IntentFilter();
		searchFilter.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
		// Only senders that hold APP_BROADCAST_PERMISSION can reach these receivers. They stay
		// registered on the activity until onDestroy.
		getActivity().registerReceiver(searchReceiver, searchFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter clearListFilter = new IntentFilter();
		clearListFilter.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
		getActivity().registerReceiver(clearListReceiver, clearListFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		helper = new EmptyListHelper(context);

		customMessageContainer = (RelativeLayout) getView().findViewById(
				R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		loadingViewContainer = (RelativeLayout) getView().findViewById(
				R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(
				R.id.loadingContainer);

		loadingContainer.setVisibility(View.GONE);

		listView = getListView();

		
		listView.setOnItemClickListener(itemClickListener);

		listView.setEmptyView(loadingViewContainer);

		ArrayList<UserProfile> searchItems = new ArrayList<UserProfile>();
		adapter = new PeopleSearchAdapter(context, searchItems, this, this);
		adapter.setNotifyOnChange(true);

		seeMoreButton = (Button) View.inflate(getActivity(),
				R.layout.view_see_more, null);
		loadingView = View.inflate(getActivity(), R.layout.view_loading,
				null);

		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		// The see-more button stays hidden until the scroll listener shows it as a no-more-results
		// note.
		seeMoreButton.setVisibility(View.GONE);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// The footer is added before setListAdapter, as older ListView versions require.
		listView.addFooterView(footerSwitcher, null, false);

		adapter.clear();
		needsReload = true;
		setListAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				// Do nothing
			}

			@Override
			public void onScroll(AbsListView view, int first, int slice,
					int total) {
				// When there are 10 or fewer rows, for example total 4, the footer switches back
				// from the loading view to the button, which then shows the no-more-results text.
				// This runs on every scroll callback.
				if (total > 10 && adapter != null) {
					// Same end-of-list test as the following tab, but it is compared against
					// adapter.selectedPosition. loadingMore holds until onRetry().
					if (listView.getLastVisiblePosition() + 1 == total
							&& listView.getLastVisiblePosition() != adapter.selectedPosition
							&& !loadingMore) {
						loadingMore = true;
						loadMorePending = false;
						adapter.loadPage(true);
					}

				} else {
					if (footerSwitcher.getCurrentView() == loadingView) {
						footerSwitcher.showPrevious();
					}
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton
							.setText(getString(R.string.no_more_result_text));
				}
			}
		});
		// The loading view is hidden after setup, so nothing shows until a search or a successful
		// network check.
		loadingViewContainer.setVisibility(View.GONE);
	}

	BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String searchQuery = intent.getStringExtra("searchQuery");
			// A broadcast without a searchQuery extra is ignored, so the current results stay.
			if (searchQuery != null) {
				// Shows the loading view through the handler, then clears the old results and
				// loads page one of the new query.
				showHandler.sendEmptyMessage(0);
				adapter.clear();
				adapter.searchQuery = searchQuery;
				adapter.loadPage(false);
			}
		}
	};

	BroadcastReceiver clearListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				// The loading view is hidden so the emptied list shows neither rows nor a spinner.
				loadingViewContainer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Created on the thread that builds the fragment. It ignores the message contents and only
	 * shows the loading view.
	 */
	private Handler showHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingViewContainer.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the two registrations in onActivityCreated.
		getActivity().unregisterReceiver(searchReceiver);
		getActivity().unregisterReceiver(clearListReceiver);
	}

	// Release the image memory cache
	@Override
	public void onLowMemory() {
		// The shared bitmap cache is dropped to free memory before the framework's own handling
		// runs.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	// Handle of see more button
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadMorePending = false;
			adapter.loadPage(true);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Holds the last clicked item; it is replaced on every click.
		private UserProfile selectedGroup;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedGroup = (UserProfile) parent.getAdapter().getItem(
					position);
			if (selectedGroup != null) {
				Intent nextIntent = new Intent(context, UIGroupScreen.class);
				nextIntent.putExtra("groupId", selectedGroup.id);
				nextIntent.putExtra("groupDisplayName",
						selectedGroup.displayName);
				nextIntent.putExtra("groupName", selectedGroup.login);
				// Opens the group screen with the item's id, display name and login, started for a
				// result with request code 31.
				startActivityForResult(nextIntent, 31);
			}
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
		// The adapter reads this as the refreshing flag.
		return loadMorePending;
	}

	@Override
	public void clearRefreshing() {
		loadMorePending = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public void onRetry() {
		loadingMore = false;
	}
}

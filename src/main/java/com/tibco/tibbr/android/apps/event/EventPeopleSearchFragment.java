/*
 * Shows a paged list of people matching the "searchKey" fragment argument and opens
 * UIEventAppActivity for a tapped person. onCreateView reads the key, then onActivityCreated
 * builds the list, a See more/loading footer and the adapter, and starts a NetworkCheckTask. Its
 * callback, onNetworkChecked, either loads the first page or shows the message container. Later
 * pages come from scrolling to the footer or tapping See more, and both call loadData(true).
 * onResume repeats the network check only when needsReload has been set to true.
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.PeopleListAdapter;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;

public class EventPeopleSearchFragment extends Fragment implements IListDelegate, INetChecker, Retryable {
	private ListView listView;

	private View loadingView;
	/**
	 * Set when scrolling starts a page load. Only onRetry clears it, so scroll paging stays
	 * blocked until then.
	 */
	boolean loadingMore;
	/**
	 * Reported by isRefreshing. It is cleared before every page load and by clearRefreshing.
	 */
	boolean moreAvailable = false;
	private boolean keepMessage = false;
	/**
	 * Public so code outside this fragment can ask onResume to clear the list and check the
	 * network again.
	 */
	public boolean needsReload = false;
	private boolean viewCreated;
	private ViewSwitcher footerSwitcher;
	private NetworkCheckTask searchTask;
	String searchKey = null;
	private Context context;

	private RelativeLayout loadingContainer;
	private RelativeLayout messageContainer;

	private PeopleListAdapter peopleAdapter;

	protected User selectedUser;

	private Button seeMoreButton;

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.event_search_list_layout, container, false);
		context = getActivity();
		// Requires an arguments bundle. Without one, getArguments() returns null and this line
		// throws.
		searchKey = getArguments().getString("searchKey");
		return rootView;
	}

	@Override
	public final void onNetworkChecked(Object boolean1) {
		// Only NETOK loads data. keepMessage marks the offline message as shown until the network
		// is up again.
		if (boolean1.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			peopleAdapter.loadData(false);
			listView.setAdapter(peopleAdapter);
			listView.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			needsReload = false;
			keepMessage = false;
		} else {
			if (!keepMessage) {
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
				keepMessage = true;
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewCreated = true;

		messageContainer = (RelativeLayout) getView()
				.findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		listView = (ListView) getView().findViewById(android.R.id.list);
		loadingContainer = (RelativeLayout) getView()
				.findViewById(R.id.loading_view_container);
		listView.setOnItemClickListener(itemClickListener);
		// While the adapter holds no rows, the list shows the loading container instead.
		listView.setEmptyView(loadingContainer);
		ArrayList<User> people = new ArrayList<>();

		// create the adapter for the search results
		peopleAdapter = new PeopleListAdapter(context, people,
				"PEOPLE_DIRECTORY_TAB",
				AppSettings.getLoggedInUserId(), -1,
				this, this);
		peopleAdapter.setNotifyOnChange(true);
		peopleAdapter.clear();
		seeMoreButton = (Button) View.inflate(getActivity(),
				R.layout.view_see_more, null);

		loadingView = View.inflate(getActivity(), R.layout.view_loading, null);
		// Child 0 is the See more button and child 1 is the loading view. getFooterSwitcher hands
		// this switcher to the adapter, which is given this fragment as its delegate.
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// The footer is added before onNetworkChecked calls setAdapter. It is not selectable, so only
		// the See more button reacts to taps.
		listView.addFooterView(footerSwitcher, null, false);

		// trigger initial load
		needsReload = false;
		// Must be set before the network check finishes, because onNetworkChecked calls loadData
		// with this text.
		peopleAdapter.searchText = searchKey;

		searchTask = new NetworkCheckTask(this, context);
		// Runs asynchronously, and its result arrives in onNetworkChecked.
		searchTask.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {
			}

			@Override
			public final void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// If the last row visible is equal to the total number of
				// records and that it isn't already loading, load the next page

				// Check to see if we have a list of more than 10 records
				if (totalItemCount > 10) {
					if (peopleAdapter != null) {
						// True when the footer, the last row, is on screen. With 12 rows at
						// positions 0 to 11, a last visible position of 11 gives 11 + 1 == 12.
						if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
							if (listView.getLastVisiblePosition()
									- 1 != peopleAdapter.pageType) {
								// onScroll fires many times during one scroll, so this flag stops
								// duplicate page requests.
								if (!loadingMore) {
									loadingMore = true;
									moreAvailable = false;
									peopleAdapter.loadData(true);
								}
							}
						}
					}
				}
			}
		});
	}
	
	
	@Override
	public ListView getListView()
	{
		return listView;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(final AdapterView<?> adapter,
				View target, int position, long index) {
			// Because a footer was added, the ListView wraps the adapter, and positions are read
			// through that wrapper. The footer itself is not selectable, so taps on it never
			// arrive here.
			selectedUser = (User) adapter.getAdapter()
					.getItem(position);
			if (selectedUser != null) {
				int eventId = selectedUser.id;
				String name = selectedUser.fullName;
				Intent intent = new Intent(context,
						UIEventAppActivity.class);
				// The user's id and full name are passed along with searchEventUserAction, which
				// tells the activity which search this came from.
				intent.putExtra("userID", eventId);
				intent.putExtra("userName", name);
				intent.putExtra("searchType",AppConstants.searchEventUserAction);
				context.startActivity(intent);
			}
		}
	};

	@Override
	public final void onResume() {
		super.onResume();
		if (needsReload) {
			// we're back on top
			if (peopleAdapter != null) {
				// Clearing first lets the empty view show the loading container while the new
				// check runs.
				peopleAdapter.clear();
			}

			// kick off a network re-check
			searchTask = new NetworkCheckTask(this, context);
			searchTask.execute(new Object[0]);
		}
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
		return moreAvailable;
	}

	@Override
	public final void clearRefreshing() {
		moreAvailable = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	@Override
	public final void onRetry() {
		// Re-enables scroll paging, which stays blocked after any scroll-triggered load.
		loadingMore = false;
	}

	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View works) {
			// Unlike scrolling, this ignores loadingMore, so a tap can load the next page even
			// while scroll paging is blocked.
			moreAvailable = false;
			peopleAdapter.loadData(true);
			return;
		}
	};
}

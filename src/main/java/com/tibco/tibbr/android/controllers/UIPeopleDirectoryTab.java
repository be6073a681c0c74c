/*
 * Shows a searchable, paged directory of people inside a support Fragment. Loading runs through
 * NetworkCheckTask. Its callback, onNetworkChecked, starts the PeopleListAdapter load or shows an
 * offline message, and it runs on resume and on swipe-to-refresh. Typing three or more characters
 * arms a SearchTimer that runs searchPeople three seconds after the last change. An IME search
 * action runs it at once, and clearing the box after a search reloads the full list. Scrolling to
 * the footer or tapping "see more" loads the next page. The adapter gets this fragment as its
 * delegate and reads the footer, the message container and the refreshing flag through the
 * interface getters.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters.PeopleListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class UIPeopleDirectoryTab extends Fragment implements IListDelegate,
		INetChecker, Retryable {

	/**
	 * This adapter is created in onActivityCreated, so it is null before that.
	 */
	PeopleListAdapter peopleAdapter;

	private Context hostContext;

	private NetworkCheckTask dataTask;

	private ListView listView;

	/**
	 * True only after a swipe-to-refresh; paging loads reset it so isRefreshing() reports false to
	 * the adapter.
	 */
	boolean refreshing = false;

	/**
	 * Set when scrolling triggers a next-page load. In this fragment only onRetry clears it, and
	 * no further scroll loads happen until then.
	 */
	boolean loadingMore;

	private Button seeMoreButton;

	private View loadingView;

	private ViewSwitcher footerSwitcher;

	protected User selectedPerson;

	private RelativeLayout customMessageContainer;

	private EditText searchEditText;

	/**
	 * Set by swipe-to-refresh so a failed network check leaves the current list in place instead
	 * of showing the offline message.
	 */
	private boolean suppressEmpty = false;

	/**
	 * At most one pending search; every path that restarts or fires it first cancels it and nulls
	 * this field.
	 */
	SearchTimer searchTimer = null;

	long searchTimeoutMs = 3000;

	long searchTickMs = 1000;

	/**
	 * True until a query of three or more characters has been typed, so an empty box reloads the
	 * unfiltered list only after a real search.
	 */
	private boolean skipClear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_with_search,
				container, false);

		// The host activity is cached here and used for connectivity checks, toasts and intents.
		hostContext = getActivity();

		return view;
	}

	@Override
	public void onNetworkChecked(Object result) {
		// Any state other than NETOK hides the list and shows the message container, unless this
		// check came from swipe-to-refresh.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Load our data
			peopleAdapter.loadData(false);
			listView.setAdapter(peopleAdapter);
		} else {
			if (!suppressEmpty) {
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
		// The suppression covers only the one check that followed the refresh.
		suppressEmpty = false;
	}

	public void searchPeople(String searchText) {
		if (peopleAdapter != null) {
			// Null or blank text is ignored. Otherwise the rows are cleared and the adapter
			// reloads the first page with the filter set.
			if (searchText != null && searchText.trim().length() > 0) {
				// Clear existing data
				peopleAdapter.clear();

				// Set Filter with keyword
				peopleAdapter.searchText = searchText;

				// Perform search
				peopleAdapter.loadData(false);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The watcher is attached after this setText(""), so that call triggers no reload.
		skipClear = true;

		customMessageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		// Search bar
		getView().findViewById(com.tibco.tibbr.android.R.id.searchContainer).bringToFront();
		getView().findViewById(com.tibco.tibbr.android.R.id.searchContainer).setVisibility(View.VISIBLE);
		searchEditText = (EditText) getView().findViewById(com.tibco.tibbr.android.R.id.searchEditText);
		searchEditText.setText("");

		// Setup List View
		listView = (ListView) getView().findViewById(android.R.id.list);

		// Setup Initial loading view
		RelativeLayout loadingLayout = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		RelativeLayout loadingContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		// The inner loading container stays hidden; the list's empty view shows
		// loading_view_container while there are no rows.
		loadingContainer.setVisibility(View.GONE);

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
				com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
				com.tibco.tibbr.android.R.color.orange_notification);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				ConnectivityManager connMgr = (ConnectivityManager) hostContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				// With no active network the spinner stops at once and a toast explains why.
				if (networkInfo == null) {
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(
							hostContext,
							hostContext
									.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				} else {
					// This Handler is just to automatically cancel the refresh
					// after a timeout of 6 seconds
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							swipeRefreshLayout.setRefreshing(false);
						}
					}, 6000);

					// The refresh spinner is stopped by the 6-second timer above, not by the load
					// finishing.
					refreshing = true;
					suppressEmpty = true;

					dataTask = new NetworkCheckTask(UIPeopleDirectoryTab.this,
							hostContext);
					dataTask.execute(new Object[0]);
				}
			}
		});

		// Handle click event for people
		listView.setOnItemClickListener(itemClickListener);

		// Set empty loading view
		listView.setEmptyView(loadingLayout);
		// The adapter starts empty and receives this fragment twice, as its list delegate and its
		// network checker.
		ArrayList<User> peopleArray = new ArrayList<User>();
		peopleAdapter = new PeopleListAdapter(hostContext, peopleArray,
				"PEOPLE_DIRECTORY_TAB", AppSettings.getLoggedInUserId(), -1,
				this, this);
		peopleAdapter.setNotifyOnChange(true);
		peopleAdapter.clear();

		// Setup See More
		seeMoreButton = (Button) View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingView = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
		// Child 0 is the "see more" button and child 1 is the loading view; showPrevious returns
		// to the button.
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);

		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// The footer is added as not selectable, but it still counts in totalItemCount during
		// scrolling.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// With ten or fewer items in the list, there is nothing to
				// page in.
				if (totalItemCount <= 10) {
					return;
				}

				// totalItemCount includes the footer, so totalItemCount - 1 is the number of
				// people rows. Equality with pageType ends paging, e.g. 20 rows plus the footer
				// gives 21, and a pageType of 20 shows "no more people".
				if (peopleAdapter != null) {
					if (peopleAdapter.pageType != totalItemCount - 1) {
						// More content may be available, so load more
						// once the end of the list is visible

						if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
							// A load starts only when the footer is the last visible item and no
							// load is already pending.
							if (listView.getLastVisiblePosition() - 1 != peopleAdapter.pageType) {
								if (!loadingMore) {
									loadingMore = true;
									// Load more results
									refreshing = false;
									peopleAdapter.loadData(true);
								}
							}
						}
					} else {
						// No more results to load
						seeMoreButton.setVisibility(View.VISIBLE);
						// The button stays visible but shows the end-of-list text.
						seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_people_text));

						// Set the view to previous - which is the button
						if (footerSwitcher.getCurrentView() == loadingView) {
							footerSwitcher.showPrevious();
						}
					}
				}
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Stop the search timer if it's running
				while (searchTimer != null) {
					// The pending search is cancelled on every keystroke so only the latest text
					// is searched.
					searchTimer.cancel();
					searchTimer = null;
				}

				// Emptying the box after a search drops the filter and reloads the whole
				// directory.
				if (s.length() == 0 && !skipClear) {
					if (peopleAdapter != null) {
						peopleAdapter.clear();
						peopleAdapter.searchText = null;

						// Perform search
						peopleAdapter.loadData(false);
					}
				} else if (s.length() > 2) {
					// One or two characters only cancel the pending search. From three characters,
					// e.g. "ann", the timer restarts and the search runs 3 s after the last
					// change.
					skipClear = false;
					// Start the search timer
					searchTimer = new SearchTimer(searchTimeoutMs, searchTickMs);
					searchTimer.start();

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The IME search action skips the delay and searches the trimmed text at once;
				// blank text does nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Stop the timer if it is running
					while (searchTimer != null) {
						searchTimer.cancel();
						searchTimer = null;
					}

					if (searchEditText.getText().toString().trim().length() > 0) {
						searchPeople(searchEditText.getText().toString().trim());
					}
				}
				// true is returned for every editor action, not only for search.
				return true;
			}
		});
	}

	@Override
	public ListView getListView() {
		return listView;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			ConnectivityManager connMgr = (ConnectivityManager) hostContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo == null) {
				Toast.makeText(
						hostContext,
						hostContext
								.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// The row's User is read through the parent's adapter, and its id opens the tablet
				// people wall or the phone user wall pager.
				selectedPerson = (User) parent.getAdapter().getItem(position);

				// Push the corresponding package content screen
				if (selectedPerson != null) {

					if (TibbrUtils.isTablet(hostContext)) {
						Intent i;
						i = new Intent(hostContext, UIPeopleWallScreen.class);
						i.putExtra("userId", selectedPerson.id);
						startActivity(i);
					} else {

						// Launch User Wall
						Intent i = new Intent(hostContext,
								UIUserWallScreenPager.class);
						i.putExtra("userId", selectedPerson.id);
						startActivity(i);
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Rows are cleared so the list shows its empty loading view while the network check and
		// reload run.
		if (peopleAdapter != null) {
			peopleAdapter.clear();
		}

		dataTask = new NetworkCheckTask(this, hostContext);
		dataTask.execute(new Object[0]);
	}

	@Override
	public void onDestroyView() {
		// Stop the search timer if it's running
		if (searchTimer != null) {
			// The timer is cancelled so onFinish cannot run a search after the view has gone.
			searchTimer.cancel();
			searchTimer = null;
		}
		super.onDestroyView();
	}

	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The button loads the next page like scrolling does, without using the loadingMore
			// guard.
			refreshing = false;
			peopleAdapter.loadData(true);
		}
	};

	/**
	 * These getters are the delegate interface the adapter uses to reach the footer, the refresh
	 * flag and the message container.
	 */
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
		// The paging guard is released so scrolling can request the next page again.
		loadingMore = false;
	}

	/**
	 * A one-shot countdown whose ticks do nothing; only searchTimeoutMs matters, and searchTickMs
	 * just sets the tick interval.
	 */
	final class SearchTimer extends CountDownTimer {

		public SearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * The field is cleared first so a new keystroke starts a fresh timer, then the trimmed box
		 * text is searched. searchPeople ignores it if it is blank.
		 */
		@Override
		public void onFinish() {
			// Complete the search timer
			try {
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			} catch (Exception exception) {
				// Ignore exceptions
			}

			// Perform Search

			searchPeople(searchEditText.getText().toString().trim());
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Nothing required here
		}
	}
}

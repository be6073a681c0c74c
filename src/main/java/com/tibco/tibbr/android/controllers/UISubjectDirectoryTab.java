/*
 * Shows the subject directory as a paged list with a text search and, where the layout has one, a
 * horizontal breadcrumb of the subject path. Loading starts with a NetworkCheckTask;
 * onNetworkChecked then asks the SubjectAdapter to load and attaches it to the list, or shows the
 * message container if the first check fails. Typing three or more characters starts a five-second
 * SearchTimer that each keystroke restarts, while the keyboard search action searches at once;
 * both clear the adapter, set its searchText and reload. Reaching the bottom of the list, or
 * tapping the footer button, asks for more with loadSubjects(true), and the loadingMore flag
 * blocks repeats until onRetry clears it. Tapping a row opens that subject's wall, on a different
 * screen for tablets.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.tibco.tibbr.android.adapters.SubjectAdapter;
import com.tibco.tibbr.android.adapters.SubjectTreeAdapter;
import com.tibco.tibbr.android.contracts.DataReadyCallback;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Acts as its own list delegate, network-check listener, retry target and data-ready callback, and
 * passes itself to the SubjectAdapter as each of its last three arguments and to every
 * NetworkCheckTask it starts.
 */
public class UISubjectDirectoryTab extends Fragment implements
		IListDelegate, INetChecker, Retryable, DataReadyCallback {

	/**
	 * Quiet period of 5000 ms after the last qualifying text change before SearchTimer.onFinish
	 * runs the search.
	 */
	private final long searchDelay = 1000 * 5; // wait 5s.
	/**
	 * Tick period of SearchTimer in milliseconds; onTick does nothing, so only the finish matters.
	 */
	private final long tickInterval = 1000 * 1; // 1s steps.

	private Context context;

	/**
	 * Breadcrumb entries shown by treeAdapter, starting with a root entry of id -1; stays null
	 * when the layout has no breadcrumb RecyclerView, which onDataReady checks for.
	 */
	ArrayList<Subject2> subjectPath;
	SubjectAdapter adapter;
	SubjectTreeAdapter treeAdapter;

	private ListView resultsList;

	private EditText searchEditText;
	private Subject2 selectedSubject;

	private ListView listView;

	/**
	 * True while a pull-to-refresh load is under way; paging and the see-more button set it false,
	 * and it is exposed through isRefreshing and clearRefreshing.
	 */
	boolean refreshing = false;
	/**
	 * Set when reaching the bottom starts a page load, so the repeated onScroll calls don't start
	 * another; only onRetry sets it back to false.
	 */
	boolean loadingMore;
	/**
	 * Marks that the current network check came from pull-to-refresh, so a failed check keeps the
	 * current rows instead of replacing them with the message; onNetworkChecked resets it after
	 * every result.
	 */
	private boolean refreshRequested = false;
	private boolean reloadOnResume = false;

	private View loadingView;
	private RelativeLayout messageContainer;

	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private NetworkCheckTask loadTask;

	/**
	 * Starts true and turns false once a search is started; emptying the field after that reloads
	 * the full directory, while emptying it before any search does nothing.
	 */
	private boolean ready;

	/**
	 * Pending search countdown, or null; each path that replaces or finishes it cancels it and
	 * sets this back to null.
	 */
	private SearchTimer searchTimer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_with_search,
				container, false);
		// The hosting activity, used later by the listeners for system services, toasts and
		// intents.
		context = getActivity();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		this.ready = true;
		this.messageContainer = (RelativeLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		this.messageContainer.setVisibility(View.GONE);
		this.messageContainer.bringToFront();

		this.getView().findViewById(com.tibco.tibbr.android.R.id.searchContainer)
				.bringToFront();
		this.getView().findViewById(com.tibco.tibbr.android.R.id.searchContainer)
				.setVisibility(View.VISIBLE);
		this.searchEditText = (EditText) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.searchEditText);
		// Cleared before the TextWatcher is attached below, so this does not start a search or a
		// reload.
		this.searchEditText.setText("");
		this.listView = (ListView) this.getView().findViewById(android.R.id.list);
		final RelativeLayout emptyView = (RelativeLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

		final RelativeLayout loadingContainer = (RelativeLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		// getListView returns listView, so resultsList and listView are the same view; this must
		// follow the lookup just above.
		this.resultsList = this.getListView();

		final RecyclerView recyclerView = (RecyclerView)this.getView()
			.findViewById(com.tibco.tibbr.android.R.id.subjectTreeRecyclerView);
		// The breadcrumb is built only when the layout contains this RecyclerView; without it
		// subjectPath and treeAdapter stay null.
		if(recyclerView != null){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            this.subjectPath = new ArrayList<>();
            // Root crumb with id -1 stands for the top of the directory and is always the first
            // path entry.
            Subject2 root = new Subject2();
            root.displayName = "Subjects";
            root.id = -1;
            this.subjectPath.add(root);
            this.treeAdapter = new SubjectTreeAdapter(this.subjectPath, new SubjectTreeAdapter.ItemClickListener() {
                @Override
                public void onSubjectClick(Subject2 subject, int position) {
                    //remove last items starting from the index
                    int oldSize = UISubjectDirectoryTab.this.subjectPath.size();
                    // Removes the clicked crumb and every crumb after it: for path [root, A, B], a
                    // click on A at position 1 removes indices 1 and 2, leaving [root], and
                    // reports a removal of 2 items starting at 1.
                    UISubjectDirectoryTab.this.subjectPath.subList(position, oldSize).clear();
                    UISubjectDirectoryTab.this.treeAdapter.notifyItemRangeRemoved(position, oldSize - position);
                    // Path entries are appended again only through onDataReady.
                    UISubjectDirectoryTab.this.adapter.selectSubject(subject);
                }
            });
	        recyclerView.setAdapter(this.treeAdapter);
		}

		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
				com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
				com.tibco.tibbr.android.R.color.orange_notification);
		swipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// Check connectivity first and avoid refreshing if not
						// available
						final ConnectivityManager connectivityManager = (ConnectivityManager) UISubjectDirectoryTab.this.context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						// Only a null active network counts as offline here; any other state goes
						// on to the network check.
						final NetworkInfo activeNetInfo = connectivityManager
								.getActiveNetworkInfo();

						if (activeNetInfo == null) {

							swipeRefresh.setRefreshing(false);// stop refresh

							Toast.makeText(
									UISubjectDirectoryTab.this.context,
									UISubjectDirectoryTab.this.context
											.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
									Toast.LENGTH_SHORT).show();

						} else {
							// Stops the spinner after a fixed 6000 ms, whenever the load itself
							// finishes.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									swipeRefresh.setRefreshing(false);// stop
																		// refresh
																		// after
																		// a fixed
																		// delay.
								}
							}, 1000 * 6);

							// Both flags are set before the task starts, so they are in place when
							// onNetworkChecked handles its result.
							UISubjectDirectoryTab.this.refreshing = true;
							UISubjectDirectoryTab.this.refreshRequested = true;
							UISubjectDirectoryTab.this.loadTask = new NetworkCheckTask(
									UISubjectDirectoryTab.this,
									UISubjectDirectoryTab.this.context);

							UISubjectDirectoryTab.this.loadTask.execute(new Object[0]);
						}
					}
				});

		this.resultsList
				.setOnItemClickListener(this.itemClickListener);

		this.resultsList.setEmptyView(emptyView);

		final ArrayList<Subject2> subjects = new ArrayList<Subject2>();
		this.adapter = new SubjectAdapter(this.context, subjects,
				"SUBJECT_DIRECTORY", AppSettings.getLoggedInUserId(), this, this, this);
		this.adapter.setNotifyOnChange(true);
		this.adapter.clear();

		this.seeMoreButton = (Button) View.inflate(
				this.getActivity(), com.tibco.tibbr.android.R.layout.view_see_more, null);

		this.loadingView = View.inflate(this.getActivity(),
				com.tibco.tibbr.android.R.layout.view_loading, null);

		// Footer with two children: index 0 is the see-more button and index 1 the loading view;
		// showPrevious in the scroll listener moves back from the loading view to the button.
		this.footerSwitcher = new ViewSwitcher(this.getActivity());

		this.footerSwitcher.addView(this.seeMoreButton);
		this.footerSwitcher.addView(this.loadingView);

		this.seeMoreButton
				.setOnClickListener(this.seeMoreListener);

		// Added as a non-selectable footer before onNetworkChecked calls setAdapter; ListView on
		// older platform versions rejects footers added after an adapter is set.
		this.resultsList.addFooterView(this.footerSwitcher, null, false);

		this.reloadOnResume = false;

		this.loadTask = new NetworkCheckTask(this, this.context);
		// First load: the list gets its adapter only after this check reports NETOK.
		this.loadTask.execute(new Object[0]);

		this.resultsList
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Lists of ten items or fewer, footer included, never page or show the
						// end-of-results label.
						if (totalItemCount <= 10) {
							return;
						}
						if (!(UISubjectDirectoryTab.this.adapter == null)) {

							// When the adapter's selectedPosition is the last index (24 for 25
							// items), the footer becomes a no-more-results label instead of
							// loading more.
							if (UISubjectDirectoryTab.this.adapter.selectedPosition == totalItemCount - 1) {

								UISubjectDirectoryTab.this.seeMoreButton
										.setVisibility(View.VISIBLE);
								UISubjectDirectoryTab.this.seeMoreButton
										.setText(UISubjectDirectoryTab.this
												.getString(com.tibco.tibbr.android.R.string.no_more_result_text));

								// If the footer is showing the loading view, flip back to the
								// button so the label can be seen.
								if (UISubjectDirectoryTab.this.footerSwitcher
										.getCurrentView() == UISubjectDirectoryTab.this.loadingView) {

									UISubjectDirectoryTab.this.footerSwitcher
											.showPrevious();
								}
							}

							else if (UISubjectDirectoryTab.this.resultsList
									.getLastVisiblePosition() + 1 == totalItemCount) {

								// Reached when the footer, the last item, is on screen: with 21
								// items (20 rows plus footer) and last visible position 20, 20 + 1
								// == 21. A load starts unless the row just above the footer is
								// selectedPosition or a page load is already running.
								if (UISubjectDirectoryTab.this.resultsList
										.getLastVisiblePosition() - 1 != UISubjectDirectoryTab.this.adapter.selectedPosition) {
									if (!UISubjectDirectoryTab.this.loadingMore) {

										UISubjectDirectoryTab.this.loadingMore = true;
										UISubjectDirectoryTab.this.refreshing = false;
										UISubjectDirectoryTab.this.adapter
												.loadSubjects(true);
									}
								}
							}
						}
					}

					@Override
					public void onScrollStateChanged(
							AbsListView view, int scrollState) {

					}
				});

		this.searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				// Cancel existing timers first (if any)
				while (UISubjectDirectoryTab.this.searchTimer != null) {
					UISubjectDirectoryTab.this.searchTimer.cancel();
					UISubjectDirectoryTab.this.searchTimer = null;
				}

				// Empty text after a search has run reloads the unfiltered directory: the adapter
				// is cleared, its searchText set to null and a fresh load (false) started.
				if (s.length() == 0 && !UISubjectDirectoryTab.this.ready) {

					if (UISubjectDirectoryTab.this.adapter != null) {

						UISubjectDirectoryTab.this.adapter.clear();
						// Set search text to null
						UISubjectDirectoryTab.this.adapter.searchText = null;

						UISubjectDirectoryTab.this.adapter
								.loadSubjects(false);
					}

				} else if (s.length() > 2) {

					// Three or more characters start a new 5-second countdown; one or two
					// characters leave no timer, so no search runs.
					UISubjectDirectoryTab.this.ready = false;
					UISubjectDirectoryTab.this.searchTimer = new SearchTimer();
					UISubjectDirectoryTab.this.searchTimer.start();
				}

			}
		});

		this.searchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v,
							final int actionId, final KeyEvent event) {

						// Only the keyboard search action is handled, but true is returned for
						// every action, so the editor's own handling never runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Cancel existing timers first (if any)
							while (UISubjectDirectoryTab.this.searchTimer != null) {

								UISubjectDirectoryTab.this.searchTimer
										.cancel();

								UISubjectDirectoryTab.this.searchTimer = null;
							}

							// Unlike typing, the search key searches at once and for any non-empty
							// trimmed text, even a single character.
							if (UISubjectDirectoryTab.this.searchEditText
									.getText().toString().trim().length() > 0) {

								// The search text
								final String s = UISubjectDirectoryTab.this.searchEditText
										.getText().toString().trim();
								// At this point the search text has been set
								// trigger
								// the search for the given text

								if (!(UISubjectDirectoryTab.this.adapter == null)
										&& (!(s == null))
										&& s.trim().length() > 0) {

									UISubjectDirectoryTab.this.ready = false;

									UISubjectDirectoryTab.this.adapter.clear();

									UISubjectDirectoryTab.this.adapter.searchText = s;
									UISubjectDirectoryTab.this.adapter
											.loadSubjects(false);
								}
							}
						}

						return true;
					}
				});
	}

	@Override
	public void onDataReady(Subject2 data) {

        // No breadcrumb in this layout means there is nothing to record.
        if (this.subjectPath == null) {
            return;
        }
        // Appends the subject as the newest crumb and redraws the whole breadcrumb.
        this.subjectPath.add(data);
        treeAdapter.notifyDataSetChanged();
    }

	private final View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			UISubjectDirectoryTab.this.refreshing = false;
			// true asks for further results, as the scroll pager does, unlike the false used for
			// fresh loads after a clear.
			UISubjectDirectoryTab.this.adapter.loadSubjects(true);
		}
	};

	/**
	 * Runs the search once, when the countdown finishes; restarting it from onTextChanged is what
	 * gives the 5-second pause after the last change.
	 */
	final class SearchTimer extends CountDownTimer {

		public SearchTimer() {

			super(searchDelay, tickInterval);
		}

		@Override
		public void onFinish() {
			try {
				// Clears the shared field so later keystrokes don't cancel a finished timer; any
				// exception here is ignored so the search below still runs.
				while (UISubjectDirectoryTab.this.searchTimer != null) {

					UISubjectDirectoryTab.this.searchTimer
							.cancel();

					UISubjectDirectoryTab.this.searchTimer = null;
				}
			} catch (final Exception e) {
			}

			// The search text
			final String s = UISubjectDirectoryTab.this.searchEditText
					.getText().toString().trim();
			// At this point the search text has been set and a change
			// detected and the delay has expired to trigger
			// the search for the given text

			if (!(UISubjectDirectoryTab.this.adapter == null) && !(s == null)
					&& s.trim().length() > 0) {

				// Same clear, set searchText and load(false) sequence as the search-key path.
				UISubjectDirectoryTab.this.adapter.clear();

				UISubjectDirectoryTab.this.adapter.searchText = s;
				UISubjectDirectoryTab.this.adapter.loadSubjects(false);
			}
		}

		@Override
		public void onTick(final long millisUntilFinished) {

		}
	}

	@Override
	public void onNetworkChecked(Object result) {

		// On success the adapter starts its first load and is attached to listView; this is the
		// only place the list gets its adapter.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Network Check OK

			UISubjectDirectoryTab.this.adapter.loadSubjects(false);

			UISubjectDirectoryTab.this.listView
					.setAdapter(UISubjectDirectoryTab.this.adapter);

			UISubjectDirectoryTab.this.reloadOnResume = false;

		} else {

			// Network check failed lets see if we need to hide the list
			if (!this.refreshRequested) {
				// A failure outside pull-to-refresh hides the list and shows the custom message; a
				// failed refresh leaves the current rows in place.
				this.resultsList.setVisibility(View.GONE);
				this.messageContainer.setVisibility(View.VISIBLE);
			}
		}
		// Reset after every result, so the next check counts as a non-refresh one unless the swipe
		// handler sets it again.
		this.refreshRequested = false;
	}

	@Override
	public ListView getListView() {

		// Null until onActivityCreated has looked the view up.
		return this.listView;
	}

	@Override
	public void onResume() {

		super.onResume();

		// A reload empties the adapter first and repeats the network check used by the first load.
		if (this.reloadOnResume) {

			if (!(this.adapter == null)) {

				this.adapter.clear();
			}

			this.loadTask = new NetworkCheckTask(this,
					this.context);
			this.loadTask.execute(new Object[0]);
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View v,
				final int position, final long id) {
			// Check network first
			// Check connectivity first

			final ConnectivityManager connectivityManager = (ConnectivityManager) UISubjectDirectoryTab.this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo == null) {
				Toast.makeText(
						UISubjectDirectoryTab.this.context,
						UISubjectDirectoryTab.this.context
								.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
						Toast.LENGTH_SHORT).show();
			} else {

				// Reads the row from the adapter the ListView exposes; a null item opens nothing.
				UISubjectDirectoryTab.this.selectedSubject = (Subject2) parent
						.getAdapter().getItem(position);

				if (!(UISubjectDirectoryTab.this.selectedSubject == null)) {

					// Is this a tablet screen size
					if (TibbrUtils.isTablet(UISubjectDirectoryTab.this.context)) {

						final Intent i = new Intent(
								UISubjectDirectoryTab.this.context,
								SubjectWallActivity.class);

						i.putExtra("subjectId",
								UISubjectDirectoryTab.this.selectedSubject.id);
						UISubjectDirectoryTab.this.startActivity(i);

					} else {

						// Open the subject wall for the selected subject
						final Intent i = new Intent(
								UISubjectDirectoryTab.this.context,
								UISubjectWallScreen.class);

						i.putExtra("subjectId",
								UISubjectDirectoryTab.this.selectedSubject.id);

						i.putExtra("subjectName",
								UISubjectDirectoryTab.this.selectedSubject.name);

						i.putExtra("subjectDisplayName",
								UISubjectDirectoryTab.this.selectedSubject
										.getDisplayOrName());

						UISubjectDirectoryTab.this.startActivity(i);
					}
				}
			}
		}
	};

	/**
	 * IListDelegate accessors hand the footer pieces, the refresh flag and the message container
	 * to the SubjectAdapter above, which holds this fragment.
	 */
	@Override
	public Button getSeeMoreButton() {

		return this.seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {

		return this.footerSwitcher;
	}

	@Override
	public boolean isRefreshing() {

		return this.refreshing;
	}

	@Override
	public void clearRefreshing() {

		this.refreshing = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {

		return this.messageContainer;
	}

	/**
	 * Resets loadingMore so reaching the bottom of the list can start another page load.
	 */
	@Override
	public void onRetry() {

		this.loadingMore = false;
	}
}

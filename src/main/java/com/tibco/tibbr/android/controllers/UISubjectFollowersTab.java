/*
 * Shows the subjects the logged-in user follows as a paged list with a count header. Loading
 * starts with a NetworkCheckTask; onNetworkChecked then asks the SubjectAdapter to load and
 * attaches it to the list, or shows the message container when the first check fails. Reaching the
 * bottom of the list or tapping the footer button loads more with loadSubjects(true), and
 * loadingMore blocks repeats until onRetry clears it. A receiver registered in onActivityCreated
 * and unregistered in onDestroyView shows or hides the count header from a following_count
 * broadcast, and tapping a row opens that subject's wall.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters.SubjectAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Acts as its own list delegate, network-check listener and retry target, passing itself to its
 * SubjectAdapter as each of its last two arguments and to every NetworkCheckTask it starts.
 */
public class UISubjectFollowersTab extends Fragment implements
		IListDelegate, INetChecker, Retryable {

	private Context context;

	private SubjectAdapter adapter;
	protected Subject2 selectedSubject;
	
	private ListView listView;

	boolean refreshing = false;
	boolean loadingMore;
	private boolean refreshRequested = false;
	/**
	 * Public, so code outside this class can ask for a reload on the next onResume; a successful
	 * network check clears it.
	 */
	public boolean reloadOnResume = false;

	private RelativeLayout loadingContainer;
	private View loadingView;

	/**
	 * Set from getListView, so it is the same view as listView.
	 */
	private ListView list;

	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private NetworkCheckTask loadTask;
	
	private RelativeLayout messageContainer;
	
	private RelativeLayout countContainer;
	private TextView countTitle;

	// Empty list message
	private RelativeLayout emptyView;

	// Receiver to listen for following subject list refresh updates
	private BroadcastReceiver countReceiver = new BroadcastReceiver() {
		// A missing count reads as -1 and changes nothing; a positive count shows the header with
		// the number filled into following_text (3 gives that text with 3), and 0 hides it.
		@Override
		public void onReceive(final Context c, final Intent i) {
			// Count number followed subjects
			if (!(i.getExtras() == null)) {

				// Get count (default to -1)
				final int count = i.getIntExtra("count", -1);

				if (count > 0) {

					UISubjectFollowersTab.this.countContainer.setVisibility(View.VISIBLE);

					UISubjectFollowersTab.this.countTitle.setText(UISubjectFollowersTab.this.context.getResources()
							.getString(com.tibco.tibbr.android.R.string.following_text,
									i.getIntExtra("count", -1)));
				} else if (count == 0) {

					UISubjectFollowersTab.this.countContainer.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container,
				false);
		
		context = getActivity();
		
		return view;

	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Hides any soft keyboard still open for this window when the tab's content is set up.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
		this.messageContainer = (RelativeLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		this.messageContainer.setVisibility(View.GONE);
		this.messageContainer.bringToFront();

		this.listView = (ListView) getView().findViewById(android.R.id.list);

		this.countContainer = (RelativeLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		this.countTitle = (TextView) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
		this.countContainer.bringToFront();

		// Stays hidden until a broadcast reports a positive count.
		this.countContainer.setVisibility(View.GONE);

		this.emptyView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		this.loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		this.loadingContainer.setVisibility(View.GONE);

		// Must follow the listView lookup above, since getListView returns that field.
		this.list = this.getListView();

		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) this.getView()
				.findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
				com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
				com.tibco.tibbr.android.R.color.orange_notification);
		swipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// Check connectivity first and avoid refreshing
						// if not available
						final ConnectivityManager connectivityManager = (ConnectivityManager) UISubjectFollowersTab.this.context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						final NetworkInfo activeNetInfo = connectivityManager
								.getActiveNetworkInfo();

						// Only a null active network counts as offline; any other state goes on to
						// the network check.
						if (activeNetInfo == null) {

							swipeRefresh.setRefreshing(false);// stop refresh

							Toast.makeText(
									UISubjectFollowersTab.this.context,
									UISubjectFollowersTab.this.context
											.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
									Toast.LENGTH_SHORT).show();

						} else {

							// The spinner stops after a fixed 6000 ms, whenever the load itself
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

							// Both flags are set before the task starts; refreshRequested makes a
							// failed check keep the existing rows.
							UISubjectFollowersTab.this.refreshing = true;
							UISubjectFollowersTab.this.refreshRequested = true;
							UISubjectFollowersTab.this.loadTask = new NetworkCheckTask(
							    UISubjectFollowersTab.this,
									UISubjectFollowersTab.this.context);

							UISubjectFollowersTab.this.loadTask
									.execute(new Object[0]);
						}
					}
				});

		this.list.setOnItemClickListener(this.itemClickListener);
		this.list.setEmptyView(this.emptyView);

		final ArrayList<Subject2> sessions = new ArrayList<Subject2>();
		this.adapter = new SubjectAdapter(this.context,
				sessions, "USER_FOLLOWING_SUBJECT",
				AppSettings.getLoggedInUserId(), this, this);
		this.adapter.setNotifyOnChange(true);
		this.adapter.clear();

		this.seeMoreButton = (Button) View.inflate(
		    this.getActivity(), com.tibco.tibbr.android.R.layout.view_see_more, null);

		this.loadingView = View.inflate(this.getActivity(),
				com.tibco.tibbr.android.R.layout.view_loading, null);

		// Index 0 is the see-more button and index 1 the loading view; showPrevious below returns
		// to the button.
		this.footerSwitcher = new ViewSwitcher(this.getActivity());

		this.footerSwitcher.addView(this.seeMoreButton);
		this.footerSwitcher.addView(this.loadingView);

		this.seeMoreButton
				.setOnClickListener(this.seeMoreListener);

		// Non-selectable footer, added before setAdapter in onNetworkChecked, since older ListView
		// versions reject footers added after an adapter.
		this.list.addFooterView(this.footerSwitcher, null, false);

		this.reloadOnResume = false;

		this.loadTask = new NetworkCheckTask(this, this.context);
		// The list gets its adapter only once this first check reports NETOK.
		this.loadTask.execute(new Object[0]);

		this.list.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Lists of ten items or fewer, footer included, never page or show the
						// end-of-results label.
						if (totalItemCount <= 10) {
							return;
						}
						if (!(UISubjectFollowersTab.this.adapter == null)) {

							// selectedPosition on the last index (24 for 25 items) switches the
							// footer to the no-more-results label.
							if (UISubjectFollowersTab.this.adapter.selectedPosition == totalItemCount - 1) {

								UISubjectFollowersTab.this.seeMoreButton
										.setVisibility(View.VISIBLE);
								UISubjectFollowersTab.this.seeMoreButton
										.setText(UISubjectFollowersTab.this
												.getString(com.tibco.tibbr.android.R.string.no_more_result_text));

								if (UISubjectFollowersTab.this.footerSwitcher
										.getCurrentView() == UISubjectFollowersTab.this.loadingView) {

									UISubjectFollowersTab.this.footerSwitcher
											.showPrevious();
								}
							}

							else if (UISubjectFollowersTab.this.list
									.getLastVisiblePosition() + 1 == totalItemCount) {

								// Bottom reached, e.g. 21 items with last visible position 20;
								// loads the next page unless the row above the footer is
								// selectedPosition or a load is already running.
								if (UISubjectFollowersTab.this.list
										.getLastVisiblePosition() - 1 != UISubjectFollowersTab.this.adapter.selectedPosition) {
									if (!UISubjectFollowersTab.this.loadingMore) {

										// Set first so further onScroll calls don't repeat the
										// request; onRetry clears it.
										UISubjectFollowersTab.this.loadingMore = true;
										UISubjectFollowersTab.this.refreshing = false;
										UISubjectFollowersTab.this.adapter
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

		IntentFilter brcvFilter = new IntentFilter();
		brcvFilter.addAction("following_count");
		// Only senders holding the app broadcast permission reach the receiver; it stays
		// registered on the activity until onDestroyView.
		this.context.registerReceiver(this.countReceiver, brcvFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onNetworkChecked(Object result) {

		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Network Check OK

			UISubjectFollowersTab.this.adapter
					.loadSubjects(false);

			// This is the only place the list gets its adapter, right after the first load is
			// requested.
			UISubjectFollowersTab.this.listView
					.setAdapter(UISubjectFollowersTab.this.adapter);

			UISubjectFollowersTab.this.reloadOnResume = false;

		} else {

			// Network check failed lets see if we need to hide the list
			if (!this.refreshRequested) {
				// A failure outside pull-to-refresh swaps the list for the custom message; a
				// failed refresh keeps the current rows.
				this.list.setVisibility(View.GONE);
				this.messageContainer.setVisibility(View.VISIBLE);
			}
		}
		// Reset after each result, so later checks count as non-refresh ones unless the swipe
		// handler sets it again.
		this.refreshRequested = false;
	}

	@Override
	public ListView getListView() {

		return this.listView;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Empties the adapter and repeats the network check used by the first load.
		if (this.reloadOnResume) {

			if (!(this.adapter == null)) {

				this.adapter.clear();
			}

			this.loadTask = new NetworkCheckTask(this,
					this.context);
			this.loadTask.execute(new Object[0]);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Remove broadcast receiver
		if (!(this.context == null) && !(this.countReceiver == null)) {
			// Balances the registration made in onActivityCreated on the same context.
			this.context.unregisterReceiver(this.countReceiver);
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {

			// Check network first
			// Check connectivity first

			final ConnectivityManager connectivityManager = (ConnectivityManager) UISubjectFollowersTab.this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo == null) {
				Toast.makeText(
						UISubjectFollowersTab.this.context,
						UISubjectFollowersTab.this.context
								.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// Reads the row from the adapter the ListView exposes; a null item opens nothing.
				UISubjectFollowersTab.this.selectedSubject = (Subject2) parent
						.getAdapter().getItem(position);

				if (!(UISubjectFollowersTab.this.selectedSubject == null)) {

					// Is this a tablet screen size
					if (TibbrUtils
							.isTablet(UISubjectFollowersTab.this.context)) {

						final Intent i = new Intent(
								UISubjectFollowersTab.this.context,
								SubjectWallActivity.class);

						i.putExtra("subjectId",
								UISubjectFollowersTab.this.selectedSubject.id);
						UISubjectFollowersTab.this.startActivity(i);

					} else {

						// Open the subject wall for the selected subject
						final Intent i = new Intent(
								UISubjectFollowersTab.this.context,
								UISubjectWallScreen.class);

						i.putExtra("subjectId",
								UISubjectFollowersTab.this.selectedSubject.id);
						i.putExtra("subjectName",
								UISubjectFollowersTab.this.selectedSubject.name);
						i.putExtra("subjectDisplayName",
								UISubjectFollowersTab.this.selectedSubject
										.getDisplayOrName());
						UISubjectFollowersTab.this.startActivity(i);
					}
				}
			}
		}
	};

	// Load further subjects
	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UISubjectFollowersTab.this.refreshing = false;
			// true asks for further results, unlike the false used for the first load.
			UISubjectFollowersTab.this.adapter.loadSubjects(true);
		}
	};

	/**
	 * IListDelegate accessors give the SubjectAdapter above, which holds this fragment, the footer
	 * pieces, the refresh flag and the message container.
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

	@Override
	public void onRetry() {

		// Lets the next bottom-of-list scroll start a page load again.
		this.loadingMore = false;
	}
}

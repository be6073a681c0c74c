/*
 * Fragment that lists the links of one subject, whose id comes from the "subjectId" argument; the
 * list is always loaded as TIBBR_SUBJECT_LINK. The view is inflated in onCreateView, and
 * everything that needs the hosting activity is set up in onActivityCreated: its views, the
 * adapter, the footer, the listeners and the logout receiver. A NetworkCheckTask then leads to
 * onNetworkChecked, which binds the first page or shows the message container. Further pages load
 * from the see-more footer or from scrolling to the end, where the scroll handler can also turn
 * the footer into a no-more-results button. Pull-to-refresh first checks for an active network,
 * and onPause cancels any adapter request still pending.
 */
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
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.UserListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller that displays a list of links for a specific Subject
 * 
 */
public class UIShowLinksListNew extends ListFragment implements
		OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {

	/**
	 * Read in onCreateView; getInt yields 0 if the argument is absent.
	 */
	private int subjectId;// id of the subject

	/**
	 * The hosting activity, captured in onCreateView and used as the Context for intents, toasts,
	 * network checks and the adapter.
	 */
	private Context activityContext = null;

	private UserListAdapter linksAdapter; // adapter of links
	private ListView listView;

	private NetworkCheckTask linksTask;
	private GestureLibrary gestureLibrary;

	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;

	private Link selectedLink;

	private RelativeLayout loadingView;
	private RelativeLayout loadingContainer;

	/**
	 * Static and shared by every instance of this fragment; when set, onResume empties the list
	 * and reloads it, and a successful network check clears it.
	 */
	public static boolean reloadOnResume = false;
	/**
	 * Blocks repeated next-page loads from scroll events; in this class only onRetry clears it.
	 */
	boolean loadingMore;
	boolean refreshRequested = false;

	/**
	 * Set by pull-to-refresh so a failed check leaves the current list visible; cleared after
	 * every network result.
	 */
	private boolean pendingRefresh = false;

	private EmptyListHelper messageHelper;
	private RelativeLayout messageContainer;

	private View loadingFooterView;

	/**
	 * Lets the anonymous listeners reach this fragment's fields.
	 */
	private final UIShowLinksListNew self = UIShowLinksListNew.this;

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the whole hosting activity, not only this fragment.
			getActivity().finish();
		}
	};

	/**
	 * ListView item click listener
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View itemView,
				int position, long id) {
			// The position is taken against the list's wrapped adapter, which includes the footer;
			// a null item opens nothing.
			self.selectedLink = (Link) listView.getAdapter().getItem(position);

			if (selectedLink != null) {

				// Start new activity
				Intent selectedLinkIntent = new Intent(activityContext,
						UIOpenWebLink.class);
				selectedLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// Pass link title as extra for the new activity
				selectedLinkIntent.putExtra("title", selectedLink.title);

				// Pass link url as extra for the new activity
				selectedLinkIntent.putExtra("url", selectedLink.url);

				startActivity(selectedLinkIntent);
			}
		}
	};

	@Override
	/**
	 * triggered once the gesture is performed in the view
	 *
	 * param to Handle the gesture performed over a view.If it is swipe left or
	 * right then goes back to the previous activity
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				// a swipe closes the hosting screen
				getActivity().finish();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		subjectId = arguments.getInt("subjectId");

		View v = inflater.inflate(
				R.layout.list_custom_pulltorefresh_subject, container, false);
		activityContext = getActivity();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		messageHelper = new EmptyListHelper(activityContext);
		// Views are looked up through the activity, which works because the view returned by
		// onCreateView is attached by now; the plain header is hidden in this fragment.
		messageContainer = (RelativeLayout) getActivity().findViewById(
				R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		RelativeLayout headerMain = (RelativeLayout) getActivity()
				.findViewById(R.id.header_plain);
		headerMain.setVisibility(View.GONE);

		loadingContainer = (RelativeLayout) getActivity().findViewById(
				R.id.loadingContainer);

		listView = getListView();
		final SwipeRefreshLayout pullToRefreshView = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.swipe_container);
		pullToRefreshView.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		pullToRefreshView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						
						// An immediate connectivity test: with no active network the spinner stops
						// at once and a toast is shown, and no NetworkCheckTask starts, so
						// pendingRefresh and refreshRequested stay unchanged.
						ConnectivityManager connectivityManager = (ConnectivityManager) activityContext
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

						if (activeNetworkInfo == null) {
							pullToRefreshView.setRefreshing(false);
							Toast.makeText(activityContext,
									activityContext.getString(R.string.no_internet_connection_error_text),
									Toast.LENGTH_SHORT).show();

						} else {

							// set refresh indicator to false after a specific
							// amount of time
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									pullToRefreshView.setRefreshing(false);
								}
							}, 6000L);

							// The spinner is hidden after a fixed 6000 ms. Both flags are set so
							// the adapter treats the load as a refresh and a failed check keeps
							// the list visible.
							self.refreshRequested = true;
							self.pendingRefresh = true;

							linksTask = new NetworkCheckTask(
									UIShowLinksListNew.this, self.activityContext);
							linksTask.execute(new Object[0]);

						}
					}

				});
		listView.setOnItemClickListener(itemClickListener);
		listView.setEmptyView(loadingView);

		// Create the empty link list
		ArrayList<Link> linkList = new ArrayList<Link>();

		// Create and bind the Adapter to the ListView
		linksAdapter = new UserListAdapter(activityContext, linkList,
				"TIBBR_SUBJECT_LINK", subjectId, this, this);
		linksAdapter.requestDelegate = this;
		linksAdapter.setNotifyOnChange(true);
		linksAdapter.clear();

		seeMoreButton = (Button) View.inflate(getActivity(),
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingFooterView = View.inflate(getActivity(),
				com.tibco.tibbr.android.R.layout.view_loading, null);

		// add footer to list
		footerSwitcher = new ViewSwitcher(getActivity());
		// Child 0 is the see-more button and child 1 the loading view; the scroll handler returns
		// to the button with showPrevious.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooterView);
		seeMoreButton.setOnClickListener(seeMoreListener);

		// Added before the adapter is bound in onNetworkChecked; the footer cannot be selected.
		listView.addFooterView(footerSwitcher, null, false);

		// Cleared because a load is started just below, so onResume does not start another.
		reloadOnResume = false;

		// Check connectivity before loading the links
		linksTask = new NetworkCheckTask(UIShowLinksListNew.this, activityContext);
		linksTask.execute(new Object[0]);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Only lists of more than 10 entries, footer included, are considered. Example:
				// with 20 links plus the footer, totalItemCount is 21; if pageNumber is 20 the
				// footer becomes a no-more-results button. Otherwise, reaching last visible
				// position 20 loads the next page when 19 differs from pageNumber and no load is
				// running.
				if (totalItemCount > 10) {

					if (linksAdapter != null) {

						if (linksAdapter.pageNumber == totalItemCount - 1) {
							seeMoreButton.setVisibility(View.VISIBLE);
							seeMoreButton
									.setText(getString(R.string.no_more_result_text));

							// Switches from the loading view back to the button so the no-more
							// text can be seen.
							if (footerSwitcher.getCurrentView() == loadingFooterView) {
								footerSwitcher.showPrevious();
							}
						} else {
							if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
								// Load the next page unless the adapter's
								// last position has been reached
								if ((listView.getLastVisiblePosition() - 1) != linksAdapter.pageNumber) {

									if (linksAdapter != null && !loadingMore) {
										// Load the next page

										loadingMore = true;
										self.refreshRequested = false;

										self.linksAdapter.loadPage(true);
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// The receiver is registered on the activity with a permission that limits which senders
		// can deliver to it, and onDestroy unregisters it there.
		getActivity().registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onLowMemory() {

		// Clear all remaining image requests
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	public void onRequestFailed(Object failedObject, IURLRequest error) {

	}

	@Override
	public void onRequestFinished(IURLRequest response) {

	}

	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			if (linksAdapter != null) {
				// Clearing first makes the list start empty before the reload.
				linksAdapter.clear();
			}
			// Check connectivity before reloading the links
			linksTask = new NetworkCheckTask(UIShowLinksListNew.this, activityContext);
			linksTask.execute(new Object[0]);
		}
	}

	private View.OnClickListener seeMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A see-more tap loads the next page as a normal, non-refresh load.
			self.refreshRequested = false;
			self.linksAdapter.loadPage(true);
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
		return refreshRequested;
	}

	@Override
	public void clearRefreshing() {
		refreshRequested = false;

	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	@Override
	public void onRetry() {
		// Re-enables next-page loads triggered by scrolling.
		loadingMore = false;

	}

	@Override
	public void onNetworkChecked(Object result) {
		// NETOK shows the list, asks the adapter for the first page and binds it; any other result
		// shows the message container unless the check came from a pull-to-refresh.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {

			listView.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			linksAdapter.loadPage(false);
			setListAdapter(linksAdapter);
			reloadOnResume = false;
		} else {
			if (!pendingRefresh) {
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		pendingRefresh = false;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the adapter's pending request, if any, so it does not finish while the fragment
		// is paused.
		if (linksAdapter != null) {
			UserListAdapter adapter = linksAdapter;
			if (adapter.request != null) {
				adapter.request.cancel(true);
			}
		}
		System.gc();
	}

	@Override
	public void onDestroy() {
		// AQuery's cache is cleared asynchronously only when the hosting activity is the root of
		// its task.
		if (getActivity().isTaskRoot())
			AQUtility.cleanCacheAsync(getActivity());
		// A failure to unregister is only logged, so super.onDestroy still runs.
		try {
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

}

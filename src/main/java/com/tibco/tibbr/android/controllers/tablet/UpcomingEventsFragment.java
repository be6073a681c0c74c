package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.EventListAdapter;
import com.tibco.tibbr.android.model.CalendarEvent;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Tablet list of upcoming events. c() builds the views, adapter and footer, and the adapter is
 * attached after the connectivity check reports NETOK or when a refresh finds a network.
 */
public class UpcomingEventsFragment extends Fragment
	implements IListDelegate, INetChecker, IRequestDelegate{

	

	/**
	 * Discovery Tab Title provider
	 */
	static TextViewProvider textViewProvider;
	
	/**
	 * Keep a reference to the listview that is being used by the child
	 * fragment
	 */
	private ListView _listView;

	/**
	 * The adapter of this loader
	 */
	private EventListAdapter adapter;

	/**
	 * This is for checking connectivity before loading views
	 */
	private NetworkCheckTask _feedLoader;

	/**
	 * This is to show 'See more button' at the end of list view
	 */
	private Button seeMoreButton;

	/**
	 * This is to show a progressbar while data is being fetched.
	 */
	private View _progressView;

	/**
	 * To switch between see more button and progress bar
	 */
	private ViewSwitcher _footerSwitcher;

	/**
	 * For loading:listview:noresult message
	 */
	private EmptyListHelper EmptyStateHelper;

	/**
	 * This is to check whether the data is still loading
	 */
	boolean loading = false;

	/**
	 * To listen to footer click
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			loading = false;
		}
	};
	private RelativeLayout customMessageContainer;
	private RelativeLayout emptyContainer;
	private RelativeLayout loadingContainer;
	TibbrUtils connectionHelper;
	public static TextView upcomingTextView;
	public TextView customMessageText;

	/**
	 * A generator
	 * 
	 * @param context
	 *            The context of the parent activity
	 * @param position
	 *            The position of the slide
	 * @param provider
	 *            The provider of the discovery tab title
	 * @return the new fragment
	 */
	public static Fragment newInstance(Context context, int position, TextViewProvider provider) {
		Bundle args = new Bundle();

		args.putInt("pos", position);
		// The provider goes into a static field, not the arguments bundle, so every instance of
		// this class shares whichever provider was passed last.
		textViewProvider = provider;
		return Fragment.instantiate(context, UpcomingEventsFragment.class.getName(),
				args);
	}

	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_discovery_panel_upcoming,
				container, false);
		// c() and all listeners read context, so it must be assigned before they run.
		context = getActivity();
		connectionHelper = new TibbrUtils(context);
		return view;
	}

	@Override
	public void onNetworkChecked(Object status) {
		// status must be non-null. Any value other than NETOK is treated as offline.
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			loading = true;
			// The adapter is attached here or on refresh, after c() has added the footer. This keeps the
			// footer-before-adapter order that older ListView versions require.
			_listView.setAdapter(adapter);
			adapter.loadEvents(false);
			
		} else {
			// Offline hides the list entirely and shows the custom message container instead of
			// the empty view.
			NetworkState.isConnected = false;
			_listView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only the visible page sets the shared title. This is skipped when textViewProvider was
		// not set through newInstance.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && textViewProvider != null) {
			textViewProvider.getTextView().setText(
					com.tibco.tibbr.android.R.string.upcoming_events_text);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_listView = (ListView) getView().findViewById(android.R.id.list);
		EmptyStateHelper = new EmptyListHelper(context);
		emptyContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		// Both overlays start hidden. bringToFront keeps the message container above its siblings
		// once it is shown.
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		customMessageText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageTextView);
		upcomingTextView = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.upcomingText);
		// The adapter starts with an empty list, so the empty view shows until loadEvents fills
		// it.
		ArrayList<CalendarEvent> dataSet = new ArrayList<CalendarEvent>();
		adapter = new EventListAdapter(context, dataSet, this);
		_listView.setDividerHeight(0); // hiding items separator

		// List background color
		_listView.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.snow_white));

		// handling footer
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		seeMoreButton = (Button) inflater.inflate(com.tibco.tibbr.android.R.layout.view_see_more,
				null);
		seeMoreButton.setTag("seeMore");
		_progressView = inflater.inflate(com.tibco.tibbr.android.R.layout.view_loading, null);
		_progressView.setTag("progress");
		// A ViewSwitcher first shows child 0. Here that is the see-more button, and the progress
		// view is child 1.
		_footerSwitcher = new ViewSwitcher(context);
		_footerSwitcher.addView(seeMoreButton);
		_footerSwitcher.addView(_progressView);
		// The button stays hidden until onScroll gives it a text.
		seeMoreButton.setVisibility(View.GONE);
		// This listener only clears the flag. The see-more branch of onScroll replaces it with one
		// that loads more events.
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// With false, the footer is not selectable, so onItemClick fires only for adapter rows.
		_listView.addFooterView(_footerSwitcher, null, false);
		// handle footer ends
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setEmptyView(emptyContainer);
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when there is no default network. No load
				// starts, so the spinner stops at once.
				if(networkInfo==null){
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(context,
							context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				}
				else{
					// Hide the refresh indicator after a fixed delay
					(new Handler()).postDelayed(new Runnable() {
						@Override public void run() {
							   // The spinner is hidden 6000 ms (6 s) after the pull, whether or
							   // not the load has finished.
							   swipeRefreshLayout.setRefreshing(false);
						}
					}, 6000);
					
					if (_listView.getAdapter() == null) {
						_listView.setAdapter(adapter);
					}
					_listView.setVisibility(View.VISIBLE);
					customMessageContainer.setVisibility(View.GONE);
					// The flag is set before the request, so isLoading reports true while the
					// adapter works.
					loading = true;
					adapter.loadEvents(false);
				}
			}
		});

		// For handling events on pulling the list
		_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Fewer rows than the page limit, or a partial last page, means everything is
				// loaded; otherwise offer the see more button.
				int rows = totalItemCount - _listView.getFooterViewsCount();
				if ((adapter.limit) > rows || (adapter.limit > 0 && rows % adapter.limit != 0)) {
					// totalItemCount includes the footer view. For example, 12 rows plus the
					// footer give 13.
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_data_text));
					seeMoreButton.setClickable(false);
				} else {
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.see_more_text));
					seeMoreButton.setClickable(true);
					// This runs on every scroll callback, so a fresh listener replaces the
					// previous one each time.
					seeMoreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes true here, whereas the first load and pull-to-refresh pass
							// false.
							adapter.loadEvents(
									true);
						}
					});
				}
			}
		});
		
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View source,
					int position, long id) {
			    CalendarEvent event = (CalendarEvent)adapterView.getItemAtPosition(position);
				Intent intent = new Intent(context,
						TabletUINotificationPostLoadingScreen.class);
				intent.putExtra("Id", event.messageId);
				intent.putExtra("isReply", false);
				startActivity(intent);
			}
		});

		// Started last so that onNetStatus finds the list, adapter and containers already
		// assigned.
		_feedLoader = new NetworkCheckTask(this,
				context);
		_feedLoader.execute(new Object[0]);
	}
	@Override
	public ListView getListView() {
		return _listView;
	}
	@Override
	public void onRequestFinished(IURLRequest request) {	
	}
	@Override
	public void onRequestFailed(Object _selector, IURLRequest request) {	
	}
	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}
	@Override
	public ViewSwitcher getFooterSwitcher() {
		return _footerSwitcher;
	}
	/**
	 * Exposed through IListDelegate. It is set true before each load here and cleared by
	 * resetLoading.
	 */
	@Override
	public boolean isRefreshing() {
		return loading;
	}
	@Override
	public void clearRefreshing() {
		loading=false;
	}
	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
}

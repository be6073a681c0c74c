package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.PeopleListAdapter;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Tablet list of users with the most followers this week. The adapter is attached after the
 * connectivity check reports NETOK or when a refresh finds a network.
 */
public class UsersWithMostFollowersThisWeek extends Fragment
implements IListDelegate, INetChecker, IRequestDelegate, TitleViewProvider {


	/**
	 * Discovery Tab Title provider
	 */
	static TextViewProvider textViewProvider;

	/**
	 * Keep a reference to the listview that is being used by the child
	 * fragment
	 */
	private ListView listView;

	/**
	 * The adapter of this loader
	 */
	private PeopleListAdapter adapter;

	/**
	 * This is for checking connectivity before loading views
	 */
	private NetworkCheckTask feedLoader;

	/**
	 * This is to show 'See more button' at the end of list view
	 */
	private Button seeMoreButton;

	/**
	 * This is to show a progressbar while data is being fetched.
	 */
	private View progressView;

	/**
	 * To switch between see more button and progress bar
	 */
	private ViewSwitcher footerSwitcher;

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
	private RelativeLayout emptyView;
	private RelativeLayout loadingContainer;
	TibbrUtils connectionHelper;
	private TextView customMessageText;
	private TextView titleView;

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
		// The provider is kept in a static field shared by all instances, so the last call wins.
		textViewProvider = provider;
		return Fragment.instantiate(context, UsersWithMostFollowersThisWeek.class.getName(),
				args);
	}

	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_discovery_panel,
				container, false);
		// c() and the refresh listener read context, so it must be assigned before they run.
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
			// The adapter is attached after c() has added the footer, keeping the
			// footer-before-adapter order.
			listView.setAdapter(adapter);
			adapter.loadData(false);
		} else {
			// When offline, the shared flag changes and the offline message replaces the loading view.
			NetworkState.isConnected = false;
			customMessageText.setText(com.tibco.tibbr.android.R.string.no_internet_connection_error_text);
			emptyView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only the visible page sets the shared title. This is skipped when textViewProvider was
		// not set through newInstance.
		if (isVisibleToUser && textViewProvider != null) {
			textViewProvider.getTextView().setText(
					com.tibco.tibbr.android.R.string.user_with_most_followers_text);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The title view is built in code and not added to the list here. It is handed out through
		// getHeaderView.
		titleView = new TextView(getActivity());
		titleView.setText(com.tibco.tibbr.android.R.string.user_with_most_followers_text);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(24);
		titleView.setPadding(10, 10, 10, 10);
		titleView.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.lightest_gray));
		listView = (ListView) getView().findViewById(android.R.id.list);
		emptyView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		// Both overlays start hidden. bringToFront keeps the message container above its siblings.
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		customMessageText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageTextView);

		final ArrayList<User> dataSet = new ArrayList<User>();
		// This fragment is passed twice, as list delegate and as title provider, together with a
		// fixed list tag.
		adapter = new PeopleListAdapter(context, dataSet, this, this,"USER_WITH_MOST_FOLLOWERS_THIS_WEEK");
		listView.setDividerHeight(0); // hiding items separator

		// List background color
		listView.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.snow_white));

		// handling footer
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		seeMoreButton = (Button) inflater.inflate(com.tibco.tibbr.android.R.layout.view_see_more,
				null);
		seeMoreButton.setTag("seeMore");
		progressView = inflater.inflate(com.tibco.tibbr.android.R.layout.view_loading, null);
		progressView.setTag("progress");
		// Child 0 (see more) shows first and child 1 is the progress view. Nothing in this class
		// changes the button after setup.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(progressView);
		// handle footer ends
		listView.addFooterView(footerSwitcher, null, false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(emptyView);
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null without a default network. No load starts, so
				// the spinner stops at once.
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
							// The spinner is hidden 6000 ms (6 s) after the pull, whether or not
							// the load has finished.
							swipeRefreshLayout.setRefreshing(false);
						}
					}, 6000);
					// The flag is set before the request, so isLoading reports true while the
					// adapter works.
					loading = true;
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
					adapter.loadData(false);
				}
			}
		});
		// Started last so that onNetStatus finds the list and adapter already assigned.
		feedLoader = new NetworkCheckTask(this,
				context);
		feedLoader.execute(new Object[0]);
	}
	@Override
	public ListView getListView() {
		return listView;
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
		return footerSwitcher;
	}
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
	@Override
	public TextView getHeaderView() {
		return titleView;
	}
}

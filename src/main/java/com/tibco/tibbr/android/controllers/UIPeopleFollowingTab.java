/*
 * Shows a paged list of people in a fragment tab, with a count header, pull-to-refresh, and more
 * rows loaded on scroll or by button. Each load begins with a NetworkCheckTask that calls back
 * onNetworkChecked, where the PeopleListAdapter loads its first page and is set on the list.
 * onActivityCreated must run before onResume, because it creates the adapter, footer and listeners
 * that onResume clears and reloads through. The adapter gets this fragment as its delegate and can
 * read the refreshing and loadingMore flags via isRefreshing, clearRefreshing and onRetry; a
 * registered receiver updates the header count.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

import com.tibco.tibbr.android.adapters.PeopleListAdapter;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIPeopleFollowingTab extends Fragment implements IListDelegate, INetChecker, Retryable
{

	/**
	 * Set from getActivity in onCreateView and used by the listeners and by receiver registration
	 * and removal.
	 */
	private Context context;
	
	/**
	 * Row chosen by the last tap, stored only when a network is available.
	 */
	protected User selectedUser;
	/**
	 * Created in onActivityCreated over an empty list, keyed PEOPLE_FOLLOWING_TAB, with this
	 * fragment passed as delegate.
	 */
	private PeopleListAdapter adapter;
	
	private RelativeLayout messageContainer;
	/**
	 * Kept hidden until a broadcast carries a positive count.
	 */
	private RelativeLayout countTitleLayout;
	private TextView countTitleText;
	private Button seeMoreButton;
	/**
	 * Child 0 is the see-more button and child 1 the loading view; showPrevious switches back to
	 * the button.
	 */
	private ViewSwitcher footerSwitcher;
	private ListView listView;
	private View loadingView;
	/**
	 * A new task is made for every resume and for every pull-to-refresh with a network.
	 */
	private NetworkCheckTask netCheckTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container,
				false);
		this.context = getActivity();
		return view;
	}

	/**
	 * True only while a pull-to-refresh load runs; scroll and see-more loads reset it before
	 * loadData, and isRefreshing returns it.
	 */
	boolean refreshing = false;

	/**
	 * No extra reads as -1 and zero is skipped, so only counts of 1 or more show the header; a
	 * count of 7 shows following_text formatted with 7.
	 */
	private BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				int count = intent.getIntExtra("count", -1);
				if (count > 0) {
					UIPeopleFollowingTab.this.countTitleLayout.setVisibility(android.view.View.VISIBLE);
					String message = UIPeopleFollowingTab.this.context.getResources().getString(com.tibco.tibbr.android.R.string.following_text, intent.getIntExtra("count", -1));
					UIPeopleFollowingTab.this.countTitleText.setText(message);
				}
			}
		}
	};

	// Set by pull-to-refresh so a failed network check keeps the current list visible
	private boolean silentRefresh = false;

	/**
	 * Without an active network the tap only shows a toast and no screen opens.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener () {

		@Override
		public void onItemClick(AdapterView<?> listview, View view, int position,
				long arg3) {

			ConnectivityManager cm = (ConnectivityManager)context
					.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			
			if(cm.getActiveNetworkInfo() == null ){
				Toast.makeText(
						context,
						context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
						Toast.LENGTH_SHORT).show();
			}
			else {
				selectedUser = (User) listview.getAdapter().getItem(position);
				if (selectedUser != null)
				{
					// A tablet opens UIPeopleWallScreen, a phone UIUserWallScreenPager; either way
					// the id travels under the key userId.
					if (TibbrUtils.isTablet(context))
					{
						Intent userIntent = new android.content.Intent(context, UIPeopleWallScreen.class);
						userIntent.putExtra("userId", selectedUser.id);
						startActivity(userIntent);
					}
					else
					{
						Intent userIntent = new android.content.Intent(context, com.tibco.tibbr.android.controllers.UIUserWallScreenPager.class);
						userIntent.putExtra("userId", selectedUser.id);
						startActivity(userIntent);
					}
				}
			}
		}
	};
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		    // Marks the request as a plain next-page load, not a refresh.
		    refreshing = false;
		    adapter.loadData(true);
		}};

	@Override
	public void onNetworkChecked(Object status) {
		
		// A good connection loads the first page and attaches the adapter; the footer added in
		// onActivityCreated is already in place before this call.
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			
			adapter.loadData(false);
			listView.setAdapter(adapter);
			
		}
		else
		{
			// Only a non-silent failure, as from onResume, hides the list and shows the message
			// panel; a failed pull-to-refresh keeps the current list.
			if (!silentRefresh)
			{
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		
		// Cleared after each result so later checks are not silent.
		silentRefresh = false;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
        // Hides the soft keyboard for this window when the tab is set up.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        
		this.messageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		this.listView = (ListView) getView()
				.findViewById(android.R.id.list);

		this.countTitleLayout = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		this.countTitleText = (TextView) getView()
				.findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
		this.countTitleLayout.bringToFront();
		this.countTitleLayout.setVisibility(View.GONE);
		
		// Serves as the list's empty view, shown while the adapter has no rows.
		RelativeLayout layout2 = (RelativeLayout)getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

		RelativeLayout layout = (RelativeLayout)getView()
				.findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		layout.setVisibility(View.GONE);
		
		  
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout)getView()
		        .findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipe.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		// With no network the spinner stops immediately and a toast appears; otherwise a silent
		// network check reloads the list.
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
			
				
			ConnectivityManager cm = (ConnectivityManager)context
						.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				
				if(cm.getActiveNetworkInfo() == null ){

					swipe.setRefreshing(false);
					Toast.makeText(
							context,
							context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				}
				else {
					        
		              // The spinner is stopped after 6000 ms regardless of the load; the Handler
		              // binds to the UI thread that runs onRefresh.
		              new Handler().postDelayed(new Runnable() {
		                  @Override
		                  public void run() {
		                          swipe.setRefreshing(false);
		                  }
		              },6000);
		              refreshing = true;
		              silentRefresh = true;
		              netCheckTask = new NetworkCheckTask(UIPeopleFollowingTab.this, context);
		              netCheckTask.execute();
				}
			}
		    });

		this.listView.setOnItemClickListener(itemClickListener);
		
		this.listView.setEmptyView(layout2);

		// The adapter starts with no rows; data comes only from the loadData call in
		// onNetworkChecked.
		ArrayList<User> emptyList = new ArrayList<User>();
		adapter = new PeopleListAdapter(context, emptyList,
				"PEOPLE_FOLLOWING_TAB", AppSettings.getLoggedInUserId(), -1, this, this);
		

		adapter.setNotifyOnChange(true);
		adapter.clear();
	    // The footer is created once, showing the see-more button first and the loading view
	    // second.
	    seeMoreButton = (Button)View.inflate(getActivity(),  com.tibco.tibbr.android.R.layout.view_see_more, null);
	    loadingView = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
	    footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		
		// Registered as not selectable, so the list does not handle the footer as an item for
		// clicks.
		listView.addFooterView(footerSwitcher, null, false);

		

		    
		 listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// Paging checks apply only when the list holds more than 10 items, footer
					// included.
					if(totalItemCount > 10){
						if (adapter != null)
						{
							// Because totalItemCount includes the footer, totalItemCount - 1 is
							// the row count; if it equals pageType, the footer goes back to the
							// button with the no-more-people text. For example 30 rows give 31,
							// and a pageType of 30 lands here.
							if (adapter.pageType == totalItemCount - 1)
							{
								seeMoreButton.setVisibility(View.VISIBLE);
								seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_people_text));
							     if (footerSwitcher.getCurrentView() == loadingView)
							     {
							    	 footerSwitcher.showPrevious();
							     }
							}
							
							else
							{
								// Load the next page once the last row comes into view
								if (((listView.getLastVisiblePosition() + 1) == totalItemCount) && ((listView.getLastVisiblePosition() - 1) != adapter.pageType))
								{
									// With 30 rows the last visible position 30 gives 30 + 1 = 31,
									// and if 29 is not pageType one load is requested; loadingMore
									// then stops more loads until onRetry resets it.
									if (!loadingMore)
									{
										loadingMore = true;
										refreshing = false;
									    adapter.loadData(true);
									}
								}
							}
						}
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					
				}
			});
		 
		
	     // The receiver only accepts senders that hold APP_BROADCAST_PERMISSION, and a null
	     // handler means onReceive runs on the main thread; onDestroyView unregisters it for each
	     // view.
	     IntentFilter filter = new IntentFilter();
	     filter.addAction("following_count");
	     context.registerReceiver(countReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}
	
	@Override
	public ListView getListView() {
		return listView;
	}
	@Override
	public void onResume() {
		super.onResume();

		// The adapter comes from onActivityCreated, which precedes onResume; clearing it makes the
		// reload replace the rows instead of adding to them.
		if (adapter != null)
		{
			adapter.clear();
		}
 
		netCheckTask = new NetworkCheckTask(this, context);
		netCheckTask.execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		context.unregisterReceiver(countReceiver);
	}

	/**
	 * Raised when scrolling starts a page load; while set, reaching the bottom again requests
	 * nothing.
	 */
	boolean loadingMore;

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
	public void onRetry() {
		// Lets the next scroll to the last row start a page load again.
		loadingMore = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

}

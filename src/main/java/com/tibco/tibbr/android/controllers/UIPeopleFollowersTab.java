/*
 * Shows a paged list of people in a fragment tab, with pull-to-refresh, paging triggered by
 * scrolling, and a count header. Every load starts with a NetworkCheckTask whose result arrives in
 * onNetworkChecked, which asks the PeopleListAdapter for the first page and attaches it to the
 * list. onActivityCreated looks up the views and builds the adapter, footer and listeners, so
 * onResume, which clears and reloads, depends on it having run first. The adapter receives this
 * fragment in its constructor and can read the refreshing and loadingMore flags through
 * isRefreshing, clearRefreshing and onRetry, while a broadcast receiver fills the count header.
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

public class UIPeopleFollowersTab extends Fragment implements IListDelegate, INetChecker, Retryable
{

	/**
	 * Activity captured in onCreateView; every listener and the receiver registration use it, so
	 * it is set before onActivityCreated runs.
	 */
	private Context context;
	
	/**
	 * Last row tapped; assigned only when an active network was found.
	 */
	protected User selectedUser;
	/**
	 * Built in onActivityCreated over an empty list with the key PEOPLE_FOLLOWER_TAB and this
	 * fragment as its delegate.
	 */
	private PeopleListAdapter adapter;
	
	
	private RelativeLayout messageContainer;
	/**
	 * Stays hidden until a broadcast reports a count above zero.
	 */
	private RelativeLayout countTitleLayout;
	private TextView countTitleText;
	
	private Button seeMoreButton;
	/**
	 * Holds two children: index 0 is the see-more button and index 1 the loading view, so
	 * showPrevious returns to the button.
	 */
	private ViewSwitcher footerSwitcher;
	private ListView listView;
	private View loadingView;
	/**
	 * Replaced on each resume and on each pull-to-refresh that finds a network.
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
	 * True only for a pull-to-refresh load; see-more and scroll loads set it false before calling
	 * loadData, and isRefreshing reports it.
	 */
	boolean refreshing = false;

	/**
	 * A missing count extra reads as -1 and zero is ignored, so the header appears only for counts
	 * of 1 or more; for example a count of 12 shows followers_text formatted with 12.
	 */
	private BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				int count = intent.getIntExtra("count", -1);
				if (count > 0) {
					UIPeopleFollowersTab.this.countTitleLayout.setVisibility(android.view.View.VISIBLE);
					String message = UIPeopleFollowersTab.this.context.getResources().getString(com.tibco.tibbr.android.R.string.followers_text, intent.getIntExtra("count", -1));
					UIPeopleFollowersTab.this.countTitleText.setText(message);
				}
			}
		}
	};

	// Set by pull-to-refresh so a failed network check keeps the current list visible
	private boolean silentRefresh = false;

	/**
	 * Checks for an active network before opening a wall; with none it only shows a toast.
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
					// Tablets open UIPeopleWallScreen and phones UIUserWallScreenPager, both given
					// the user id under the key userId.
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
		    // Marks this as a plain next-page load, not a refresh, before asking the adapter for
		    // more rows.
		    refreshing = false;
		    adapter.loadData(true);
		}};


	
	@Override
	public void onNetworkChecked(Object status) {
		
		// On success the first page is requested and the adapter attached; the footer was already
		// added in onActivityCreated, before this setAdapter call.
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			adapter.loadData(false);
			listView.setAdapter(adapter);
		}
		else
		{
			// A failed check from onResume swaps the list for the message panel; a failed
			// pull-to-refresh leaves the current list on screen.
			if (!silentRefresh)
			{
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}
		
		// Reset after every result so the next check, such as the one from onResume, is not
		// silent.
		silentRefresh = false;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
        // Hides the soft keyboard for this window as the tab is set up.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        
		this.messageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		this.messageContainer.setVisibility(View.GONE);
		this.messageContainer.bringToFront();

		this.listView = (ListView) getView()
				.findViewById(android.R.id.list);

		this.countTitleLayout = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		this.countTitleText = (TextView) getView()
				.findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
		this.countTitleLayout.bringToFront();
		this.countTitleLayout.setVisibility(View.GONE);

		// Loading container used below as the list's empty view, so it shows while the adapter has
		// no rows.
		RelativeLayout layout2 = (RelativeLayout)getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

		RelativeLayout layout = (RelativeLayout)getView()
				.findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		layout.setVisibility(View.GONE);
		
		  
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout)getView()
		        .findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		swipe.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		// Without a network the spinner stops at once and a toast appears; otherwise a silent
		// network check starts a fresh load.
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
					        
		              // The spinner is stopped after 6000 ms whatever the load does; the Handler
		              // is created on the UI thread that delivers onRefresh.
		              new Handler().postDelayed(new Runnable() {
		                  @Override
		                  public void run() {
		                          swipe.setRefreshing(false);
		                  }
		              },6000);
		              refreshing = true;
		              silentRefresh = true;
		              netCheckTask = new NetworkCheckTask(UIPeopleFollowersTab.this, context);
		              netCheckTask.execute();
				}
			}
		    });

		this.listView.setOnItemClickListener(itemClickListener);
		
		this.listView.setEmptyView(layout2);

		// Rows arrive only after onNetworkChecked calls loadData, so the adapter starts empty.
		ArrayList<User> emptyList = new ArrayList<User>();
		adapter = new PeopleListAdapter(context, emptyList,
				"PEOPLE_FOLLOWER_TAB", AppSettings.getLoggedInUserId(), -1, this, this);
		

		adapter.setNotifyOnChange(true);
		adapter.clear();
		
		
		
	    // The footer is built once, with the see-more button shown first and the loading view
	    // second.
	    seeMoreButton = (Button)View.inflate(context,  com.tibco.tibbr.android.R.layout.view_see_more, null);
	    loadingView = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);

	    footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		
		
		
		
		
		
		
		

		
		// Added as not selectable, so the list does not treat the footer as an item for clicks.
		listView.addFooterView(footerSwitcher, null, false);

		 // onResume starts the first load; a second one here listed everyone twice
		 
		 
		 
		 
		 listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// Paging logic runs only once more than 10 items are in the list, footer
					// included.
					if(totalItemCount > 10){
						if (adapter != null)
						{
							// totalItemCount counts the footer, so totalItemCount - 1 is the
							// number of user rows; when that equals the adapter's pageType, the
							// footer returns to the button with the no-more-people text. For
							// example 25 rows give a total of 26, and a pageType of 25 takes this
							// branch.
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
									// With 25 rows the last visible position 25 gives 25 + 1 = 26,
									// and if 24 differs from pageType one load starts; loadingMore
									// then blocks further loads until onRetry clears it.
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
		 
	     // Only senders holding APP_BROADCAST_PERMISSION reach this receiver, and with a null
	     // handler onReceive runs on the main thread; onDestroyView removes it, pairing one
	     // registration with each view.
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

		// onActivityCreated runs before onResume and creates the adapter; clearing it first makes
		// the reload replace rows rather than append to them.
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
	 * Set when a scroll starts a page load; while it is true, scrolling to the bottom starts
	 * nothing more.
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
		// Allows the next scroll to the last row to request a page again.
		loadingMore = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	
}

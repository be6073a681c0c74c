/*
 * Shows the people-near-me results as a paged list with a "see more" footer, pull-to-refresh and
 * loading on scroll to the end. Every full load starts a NetworkCheckTask whose result arrives in
 * onNetworkChecked. On a good connection, that method has the adapter load and attaches it;
 * otherwise the message container replaces the list, unless the check came from a pull-to-refresh.
 * The adapter gets this fragment as both delegates and reaches the list, footer switcher, see-more
 * button and message container through the getters, along with isRefreshing, clearRefreshing and
 * onRetry. Scroll paging stays blocked after one trigger until onRetry clears isLoadingMore.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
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

public class UIPeopleNearByMeListTab extends Fragment implements IListDelegate, INetChecker, Retryable
{
	private ListView listView;
	private PeopleListAdapter adapter;
	private Context context;
	protected User selectedUser;
	private Button seeMoreButton;
	private View loadingView;
	private ViewSwitcher footerSwitcher;
	private RelativeLayout emptyViewContainer, loadingContainer;
	private NetworkCheckTask loadTask;
	/**
	 * isLoadingMore is set when a scroll triggers a page load and is cleared in this class only by
	 * onRetry. isRefreshing marks a pull-to-refresh load and is reported to the adapter through
	 * isRefreshing().
	 */
	boolean isLoadingMore,isRefreshing=false;
	/**
	 * Set only by pull-to-refresh, so that a failed network check there leaves the current list on
	 * screen; onNetworkChecked resets it after every check.
	 */
	private boolean skipErrorMessage=false;
	private RelativeLayout customMessageContainer, titleLayout;
	/**
	 * Public so other code can request a reload; onResume acts on it and a successful network
	 * check clears it.
	 */
	public boolean needsReload = false;
	private TextView countTitleView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container, false);
		context = getActivity();
		return view;
	}
	
	@Override
	public void onNetworkChecked(Object connectionState) {
		
		// Only NETOK counts as connected; any other state takes the error branch.
		if (connectionState.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Passes false here, whereas the see-more and scroll paths pass true to fetch further
			// pages.
			adapter.loadData(false);
			listView.setAdapter(adapter);
			needsReload = false;
		}
		else {
			if(!skipErrorMessage)
			{
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
		// Reset on both outcomes so that only the check started by that refresh suppresses the
		// message.
		skipErrorMessage=false;
	}
	
	// Sets up the list, its footer, pull-to-refresh and paging, then starts the first load.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		
		listView = (ListView) getView().findViewById(android.R.id.list);
		titleLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		countTitleView = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
		
		titleLayout.bringToFront();
		titleLayout.setVisibility(View.GONE);
		emptyViewContainer =  (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		
		loadingContainer.setVisibility(View.GONE);		
		listView.setOnItemClickListener(itemClickListener);
		// While the adapter has no rows, the list shows the loading container in its place.
		listView.setEmptyView(emptyViewContainer);		

		ArrayList<User> users = new ArrayList<User>();
		// Starts empty; the list type string is the same one the map tab registers as its
		// broadcast action.
		adapter = new PeopleListAdapter(context,users,"PEOPLE_NEAR_BY_ME", AppSettings.getLoggedInUserId(),-1,this,this);
		adapter.setNotifyOnChange(true);
		adapter.clear();		

		seeMoreButton = (Button) View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more,
				null);
		loadingView = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
		// Child 0 is the see-more button, shown first; child 1 is the loading view. The adapter
		// gets this switcher through getFooterSwitcher.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// Passing false makes the footer unselectable, so taps on it never reach
		// itemClickListener. It is added here, before setAdapter runs in onNetworkChecked.
		listView.addFooterView(footerSwitcher, null, false);
		
		needsReload = false;
		
		//Implementation to use pull down refresh for entire data
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);	
		
		swipeRefreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);         
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// Hides the refresh spinner after six seconds whether or not the load has
				// finished.
				new Handler().postDelayed(new Runnable() {								
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);								
					}
				}, 6000);
				isRefreshing=true;
				// A failed check during refresh keeps the existing rows instead of swapping in the
				// error message.
				skipErrorMessage=true;
				
				loadTask = new NetworkCheckTask(UIPeopleNearByMeListTab.this, context);
				loadTask.execute(new Object[0]);
			}
		});
        
		// Initial load; its result comes back through onNetworkChecked.
		loadTask = new NetworkCheckTask(UIPeopleNearByMeListTab.this, context);
		loadTask.execute(new Object[0]);


		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Do nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer row, so paging only starts once more than ten
				// rows exist.
				if (totalItemCount > 10 && adapter != null) {
					//Detect when listview scrolls to the last index and call the next page.
					if ((listView.getLastVisiblePosition() + 1 == totalItemCount) && (listView.getLastVisiblePosition() - 1 != adapter.pageType)) {
						// onScroll fires repeatedly while the footer is visible; the flag lets
						// only the first call load a page.
						if (!isLoadingMore) {
							isLoadingMore = true;
							isRefreshing=false;
							adapter.loadData(true);
						}
					}
				}
			}
		});
	} 
	
	@Override
	public ListView getListView() {
		return listView;
	}
		@Override
	public void onResume() {
		super.onResume();

		//If this tab needs reload...update the adapter.		
		if (needsReload) { 
			// Old rows are removed before the reload so they do not stay next to fresh results.
			if (adapter != null) {
				adapter.clear();
			}
			loadTask = new NetworkCheckTask(UIPeopleNearByMeListTab.this, context);
			loadTask.execute(new Object[0]);
		}
	}
	
	/**
	 * OnClickListener implementation: For loading more tibbits from server
	 * (pagination)
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Marks this as a paging load rather than a refresh before asking for the next page.
			isRefreshing = false;
			adapter.loadData(true);
		}
	};
	/**
	 * OnItemClickListener implementation for opening the user's wall screen
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
			// The parent's adapter accounts for the footer, so the position maps to the tapped
			// row's item.
			selectedUser = (User) parent.getAdapter().getItem(position);
			if (selectedUser != null) {
				// Tablets open UIPeopleWallScreen and phones open UIUserWallScreenPager; both get
				// the user's id as the "userId" extra.
				if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, UIPeopleWallScreen.class);
						intent.putExtra("userId", selectedUser.id);
						startActivity(intent);
				} else {
						Intent intent = new Intent(context, UIUserWallScreenPager.class);
						intent.putExtra("userId", selectedUser.id);
						startActivity(intent);
					}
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
		return isRefreshing;
	}
	@Override
	public void clearRefreshing() {
	isRefreshing=false;
		
	}
	
	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
	@Override
	public void onRetry() {
		isLoadingMore =false;
		
	}
}

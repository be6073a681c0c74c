package com.tibco.tibbr.android.controllers;

import com.androidquery.callback.BitmapAjaxCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.ScopedPeopleSearchAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * This UI shows the people search results in a list view,
 * with a footer button for fetching more data.
 * {@code UIPeopleSearchTab}
 */

public class UIPeopleSearchTab extends ListFragment implements IListDelegate, INetChecker, IRequestDelegate,Retryable {

	private Context hostContext = null;

	/*Controls*/
	private ListView listView;
	private RelativeLayout customMessageContainer, loadingContainer;

	/*UI elements*/
	public static boolean searchActive = false;
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;

	/*Data */
	private ScopedPeopleSearchAdapter searchAdapter;
	private UserProfile selectedUser;

	private RelativeLayout loadingView;

	boolean loadingMore;

	private View loadingFooter;


	/*Helpers */
	private EmptyListHelper messageHelper;

	private boolean firstLoad = false;

	boolean loadMoreRequested = false;

	/**
	 * Inflates the search list layout and keeps the hosting activity as context.
	 *
	 * @param savedInstanceState
	 * 				This is the object of class {@link Bundle}.
	 * @return the inflated view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_search, container, false);
		hostContext = getActivity();

		return view;
	}

	/**
	 * This is a method Which will get called at the time of activity creation
	 * This registers the broadcast receivers and initialises the list view, its footer and adapter.
	 *
	 * @param savedInstanceState
	 * 				This is the object of class {@link Bundle}.
	 * 
	 * @return void
	 * @exception none
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
		getActivity().registerReceiver(searchReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);


		IntentFilter filterClear = new IntentFilter();
		filterClear.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");

		getActivity().registerReceiver(clearListReceiver, filterClear, AppConstants.APP_BROADCAST_PERMISSION, null);
		/*This class Helps to show No data Kind of message on the screen*/
		messageHelper = new EmptyListHelper(hostContext);


		customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Brought to front so the message draws over the list when it is made visible through
		// getCustomMessageContainer.
		customMessageContainer.bringToFront();


		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);


		loadingView = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
		listView = getListView();
		listView.setOnItemClickListener(itemClickListener);
		/* Assigning Empty message view for the listview */
		listView.setEmptyView(loadingView);


		/* Footer offering an additional way of 
		 * fetching additional data (other than scroll).*/

		//Load More view.
		seeMoreButton = (Button)View.inflate(getActivity(), R.layout.view_see_more, null);

		//Custom Progress view.
		loadingFooter = View.inflate(getActivity(), R.layout.view_loading, null);

		// Switcher to hold these two views
		footerSwitcher = new ViewSwitcher(getActivity());
		// The order of these two views matters: the button is the first child and the progress
		// view the second, so showPrevious always returns from the progress view to the button.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		//Default mode
		seeMoreButton.setVisibility(View.GONE);

		//Click Listner for Load more content

		seeMoreButton.setOnClickListener(seeMoreClickListener);

		// The footer is added before setListAdapter because older list views reject footers added
		// after the adapter. It is not selectable, so taps on it never reach itemClickListener.
		listView.addFooterView(footerSwitcher, null, false);


		ArrayList<UserProfile > userList = new ArrayList<UserProfile>();

		searchAdapter = new ScopedPeopleSearchAdapter(hostContext, userList, this, this);
		searchAdapter.requestDelegate = this;
		searchAdapter.setNotifyOnChange(true);

		//initialize fresh
		searchAdapter.clear();
		firstLoad = true;

		/* Assigning Adapter to the list view*/
		setListAdapter(searchAdapter);

		/*Adding Scroll Listener to list view for Fetching the additional data in background*/
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//Not Implemented
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scroll paging only starts once the list holds more than ten items, the footer
				// included, so short result lists rely on the footer button alone.
				if(totalItemCount > 10 && searchAdapter != null){
					// The footer counts in totalItemCount, so the end is reached when the last
					// visible position is the footer. For example, 20 users plus the footer give
					// 21 items and a last visible position of 20. A last visible position equal to
					// the adapter's selectedPosition does not count.
					if(listView.getLastVisiblePosition() + 1 == totalItemCount && !((listView.getLastVisiblePosition()) == searchAdapter.selectedPosition)){
						if (!loadingMore) {
							// Set before loading so that further scroll events cannot start a
							// second page load. Only onRetry clears it again.
							loadingMore = true;
							loadMoreRequested = false;
							searchAdapter.loadPage(true);
						} else {
							// While loadingMore stays set, reaching the end again switches the
							// footer back to the button and shows the no-more-results text instead
							// of loading.
							if (footerSwitcher.getCurrentView() == loadingFooter) {
								footerSwitcher.showPrevious();
							}
							seeMoreButton.setVisibility(View.VISIBLE);
							seeMoreButton.setText(getString(R.string.no_more_result_text));
						}
					}else{
						if (footerSwitcher.getCurrentView()== loadingFooter) {
							footerSwitcher.showPrevious();
						}
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton.setText(getString(R.string.no_more_result_text));
					}
				}


			}
		});

		// The empty view stays hidden until a search starts; uiHandler makes it visible again.
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(searchReceiver);
		getActivity().unregisterReceiver(clearListReceiver);
	}

	/**
	 * This is a method of activity Life Cycle Which is get called when the system
	 * runs low on memory.
	 *
	 * @return void
	 * @exception none
	 */
	@Override
    public void onLowMemory() {
         BitmapAjaxCallback.clearCache();
         super.onLowMemory();
   }

	@Override
	public void onNetworkChecked(Object result) {

		if (result.equals(ConnectionState.NETOK)) {

			// A fresh first page is requested only when an earlier request exists and is neither
			// pending nor running, so a request in flight is never restarted.
			if (firstLoad && searchAdapter.peopleRequest != null && (searchAdapter.peopleRequest.getStatus() != AsyncTaskBase.Status.PENDING && searchAdapter.peopleRequest.getStatus() != AsyncTaskBase.Status.RUNNING)){
				//initialize fresh
				searchAdapter.clear();
				searchAdapter.loadPage(false);
				firstLoad = false;
			}

			// No request has been made yet, so this starts the first load.
			if(searchAdapter.peopleRequest == null){
				//initialize fresh
				searchAdapter.clear();
				searchAdapter.loadPage(false);
				firstLoad = false;
			}

		} else {
			Toast.makeText(hostContext, getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * This Will Get Called when user will click upon a user item
	 * after this Event Handler method the wall of the selected user
	 * is opened with the user passed to that Activity.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			Adapter adapter = parent.getAdapter();
			// The parent's adapter wraps the footer, so the position maps straight to an item.
			selectedUser = (UserProfile)adapter.getItem(position);

			if(selectedUser != null){

				// Only id, login and displayName are passed on to the wall screen.
				User user = new User();
				user.id = selectedUser.id;
				user.login = selectedUser.login;
				user.displayName = selectedUser.displayName;

				Intent intent = new Intent(UIPeopleSearchTab.this.hostContext, UIUserWallScreenPager.class);
				intent.putExtra("userModel", user);

				startActivityForResult(intent, 31);
			}
		}
	};

	/**
	 * This Will Get Called when user will click upon an Load more
	 * after this Event fetch the additional data.
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			loadMoreRequested = false;
			searchAdapter.loadPage(true);
		}
	};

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
		return this.loadMoreRequested;
	}

	@Override
	public void clearRefreshing() {
		this.loadMoreRequested = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return this.customMessageContainer;
	}

	/** 
	 * Receives the search query broadcast and starts a new search
	 * with the query passed to the adapter.
	 */
	BroadcastReceiver searchReceiver = 	new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String searchQuery = intent.getStringExtra("searchQuery");

			if(searchQuery != null){
				// The loading view is shown through the handler, so it appears after this receiver
				// returns. The message code is not read.
				uiHandler.sendEmptyMessage(0);
				// Cleared before the query changes so that results of the new search are not
				// appended to the old ones. A broadcast without a query is ignored.
				searchAdapter.clear();
				searchAdapter.searchQuery = searchQuery;
				searchAdapter.loadPage(false);
			}
		}
	};

	/** 
	 * Clears the result list when the clear-list broadcast is received.
	 */
	BroadcastReceiver clearListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered before the adapter is built.
			if(searchAdapter != null){
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onRequestFinished(IURLRequest request) {

	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
	}


	private Handler uiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			loadingView.setVisibility(View.VISIBLE);

		}    	
	};

	@Override
	public void onRetry() {
		// Clearing loadingMore lets the next scroll to the end load a page again.
		loadingMore = false;
	}

}

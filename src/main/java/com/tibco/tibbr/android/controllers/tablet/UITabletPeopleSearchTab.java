package com.tibco.tibbr.android.controllers.tablet;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.callback.BitmapAjaxCallback;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.ScopedPeopleSearchAdapter;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import java.util.List;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UITabletPeopleSearchTab extends ListFragment implements IListDelegate, INetChecker, IRequestDelegate, Retryable {
	
	private Context context = null;

	public static boolean enabled = false;
	
	/** 
	 * Flag to indicate if initialLoadPending is set.
	 */
	private boolean initialLoadPending = false;

	/** 
	 * The peopleAdapter displays the people items list items
	 */
	private ScopedPeopleSearchAdapter peopleAdapter;

	/**
	 * Current selected UserProfile item.
	 */
	private UserProfile selectedUser;

	/**
	 * ListView reference
	 */
	private ListView listView;

	/**
	 * View showing loading.
	 * Used as empty view on list.
	 */
	private RelativeLayout loadingView;

	private View loadingFooter;

	/**
	 * Container displayed on top of ListView.
	 */
	private RelativeLayout customMessageContainer;

	/**
	 * Loading container, hidden when the view is set up.
	 */
	private RelativeLayout loadingContainer;

	/** 
	 * See more button
	 */
	private Button seeMoreButton;

	/**
	 * View switcher between the normal see more and the loading footer.
	 */
	private ViewSwitcher footerSwitcher;

	/** 
	 * A load is in progress.
	 */
	boolean loadingMore;

	/**
	 * The people adapter is gearing up to load a single page.
	 */
	boolean loadRequested = false;

	/**
	 * Helper in charge of rendering empty list view messages.
	 */
	private EmptyListHelper messageHelper;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_search, container, false);
		context = getActivity();
		return rootView;
	}
	
	/**
	 * When the network connection is going to know the status of request
	 * 
	 * @param arg0 the result status of request
	 */
	@Override
	public void onNetworkChecked(Object arg0) {

		// arg0 must be non-null, because it is the receiver of equals. Any state other than NETOK
		// only shows a toast and starts no load.
		if (arg0.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Reloads from a cleared list only while the initial load is pending and the adapter's
			// earlier request is neither pending nor running, so a request already in flight is
			// not duplicated.
			if (initialLoadPending && 
					peopleAdapter.peopleRequest != null &&
					peopleAdapter.peopleRequest.getStatus() != AsyncTaskBase.Status.PENDING &&
					peopleAdapter.peopleRequest.getStatus() != AsyncTaskBase.Status.RUNNING) {
				peopleAdapter.clear();
				peopleAdapter.loadPage(false);
				initialLoadPending = false;
			}
			
			// No request has been made yet, so this starts the first page and the initial load is
			// no longer pending, so a later check does not repeat it.
			if (peopleAdapter.peopleRequest == null) {
				peopleAdapter.clear();
				peopleAdapter.loadPage(false);
				initialLoadPending = false;
			}
		} else {
			Toast.makeText(context, getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

	     //Register the search query BroadCastReceiver
	     IntentFilter intent = new IntentFilter();
	     // Both receivers are registered here and unregistered in onDestroyView. Keep the two
	     // paired, because unregistering a receiver that was never registered throws
	     // IllegalArgumentException.
	     intent.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
	      getActivity().registerReceiver(searchReceiver, intent, AppConstants.APP_BROADCAST_PERMISSION, null);
	      
	      //Register the ClearList BroadCast Receiver;
	      IntentFilter clearIntent = new IntentFilter();
	      clearIntent.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
	      
	      // Receivers are live before peopleAdapter is assigned further down, which is why
	      // clearReceiver checks the adapter for null.
	      getActivity().registerReceiver(clearReceiver, clearIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		messageHelper = new EmptyListHelper(context);

		// Container view displayed on top of listview.
		customMessageContainer = (RelativeLayout) this.getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Draws the message container above the ListView that shares its parent.
		customMessageContainer.bringToFront();
		
		// Loading container starts hidden.
		loadingContainer = (RelativeLayout) this.getView().findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		
		// View displayed as empty when the list is being loaded.
		loadingView = (RelativeLayout) this.getView().findViewById(R.id.loading_view_container);
		listView = getListView();
		listView.setOnItemClickListener(itemClickListener);
		listView.setEmptyView(loadingView);

		seeMoreButton = (Button)View.inflate(getActivity(), R.layout.view_see_more, null);
		loadingFooter = View.inflate(getActivity(), R.layout.view_loading, null);
		
		footerSwitcher = new ViewSwitcher(getActivity());
		// Child order matters: index 0 is the see-more button and index 1 is the loading footer,
		// so showPrevious returns to the button.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);
		
		seeMoreButton.setVisibility(View.GONE);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		
		// The footer is added before setListAdapter, which older ListView versions require.
		// Passing false makes it unselectable, so item clicks never reach the footer.
		listView.addFooterView(footerSwitcher, null, false);

        ArrayList<UserProfile> tibbitList=new ArrayList<UserProfile>();
    
        peopleAdapter = new ScopedPeopleSearchAdapter(context,tibbitList,this, this);
		peopleAdapter.requestDelegate = this;
        
        peopleAdapter.setNotifyOnChange(true);
		peopleAdapter.clear();
		// Set before any network result arrives, so the first NETOK can trigger the reload in
		// onNetCheckResult.
		initialLoadPending = true;

		setListAdapter(peopleAdapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * Called when the list is scrolling to check if it hit the end. This is where the next page of content is loaded.
			 * 
			 * @param view
			 * 			  The listview.
			 * @param firstVisibleItem
			 * 			  The first visible item in the listview.
			 * @param visibleItemCount
			 * 			  The number of visible items.
			 * @param totalItemCount
			 * 			  The total number of items in the listview.  
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer view. With 10 or fewer rows the list is
				// treated as complete and the button shows the no-more-results text.
				if (totalItemCount > 10  && peopleAdapter != null) {
					// The last visible position plus one equals the total only when the footer is
					// on screen.
					if (listView.getLastVisiblePosition() + 1 == totalItemCount &&
							listView.getLastVisiblePosition() != peopleAdapter.selectedPosition &&
							!loadingMore) {
						
						// The list has been requested to load more pages. Disable further page loading
						// requests until the current one finishes.
						loadingMore = true;

						// loadingMore is cleared in this class only by onRetry. Until then,
						// scrolling to the end starts no further page.
						loadRequested = false;
						peopleAdapter.loadPage(true);
					}	
				} else {

					if(footerSwitcher.getCurrentView() == loadingFooter) {
						footerSwitcher.showPrevious();
					}
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(R.string.no_more_result_text));

				}
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Hidden after setup. uiHandler makes it visible again when a search query arrives.
		loadingView.setVisibility(View.GONE); 
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		 //Unregister the search query Broadcast Receiver
		getActivity().unregisterReceiver(searchReceiver);
		 //Unregister the clear list BroadCast Receiver
		getActivity().unregisterReceiver(clearReceiver);
	}
	
	/** 
	 * Handler to set default state.
	 */    
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingView.setVisibility(View.VISIBLE);
		}
	};

	/** 
	 * Listener for the "see more" button.
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			loadRequested = false;
			peopleAdapter.loadPage(true);
		}
	};

	/** 
	 * Broadcast receiver to fire the search query
	 */
	BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String query = arg1.getStringExtra("searchQuery");
			// Broadcasts without a searchQuery extra are ignored.
			if(query != null){
			
				// Shows the loading view before the list is cleared and reloaded for the new
				// query.
				uiHandler.sendEmptyMessage(0);
				peopleAdapter.clear();
				peopleAdapter.searchQuery = query;
				peopleAdapter.loadPage(false);
			}
		}
	};
	

	/** 
	 * Broadcast receiver to notify to clear list of adapter.
	 */
	BroadcastReceiver clearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			if(peopleAdapter != null){
				peopleAdapter.clear();
				peopleAdapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * OnItemClickListener for listview.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        /**
         * Called when an item is selected from the adapter.
         * 
         * @param
         * 			adapterView
         * 			The adapter view which is a parent.
         * @param
         * 			selectedView
         * 			The view which is selected.
         * @param
         * 	 		position
         * 	    	The position of view
         */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View selectedView, int position,
				long arg3) {
			// A null item opens nothing.
			selectedUser = (UserProfile)adapterView.getAdapter().getItem(position);
			if (selectedUser != null) {
				 Intent intent = new Intent(context, UIPeopleWallScreen.class);
					intent.putExtra("userId", selectedUser.id);
					intent.putExtra("userName", selectedUser.login);
					intent.putExtra("displayName", selectedUser.displayName);
					intent.putExtra("isFromPeopleMenu", true);
					// The result comes back to this fragment under request code 31.
					startActivityForResult(intent, 31);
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
		return loadRequested;
	}

	@Override
	public void clearRefreshing() {
		loadRequested = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public void onRequestFailed(Object object, IURLRequest request) {
		
	}
		
	@Override
	public void onRequestFinished(IURLRequest request) {
		
	}

	@Override
	public void onLowMemory() {
		// Drops cached images before the default low-memory handling runs.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	public void onRetry() {
		// Re-enables page loading from onScroll after a failed page.
		loadingMore = false;
	}

}

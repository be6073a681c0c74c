/*
 * Shows popular photos and videos in a list with a title header, a see-more footer and
 * pull-to-refresh. onActivityCreated builds the header, the footer ViewSwitcher and an empty
 * PopularMediaAdapter, then starts a NetworkCheckTask; onNetworkChecked attaches the adapter and
 * loads the first page when connected, or shows a no-connection message. A swipe refresh reloads
 * the first page if a network is active. The scroll listener turns the footer button into either a
 * see-more button that loads the next page or a disabled no-more-data label. The refreshing flag
 * is raised before each first-page load and, like the views, is exposed through the IListDelegate
 * methods.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.PopularMediaAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class PopularPhotosAndVideosFragment extends Fragment implements IListDelegate,
		INetChecker,IRequestDelegate {

	private ListView listView;
	private PopularMediaAdapter adapter;
	private RelativeLayout emptyView;
	private EmptyListHelper discoveryHelper;
	private NetworkCheckTask requestTask;
	private TextView headerView;
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;
	private View loadingView;
	boolean refreshing = false;
	
	
	/**
	 * Static, so all instances share it; it holds the view found by whichever instance last ran
	 * onActivityCreated.
	 */
	public static RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	Context context;
	
	private TextView customMessageText;
	
	TibbrUtils cacheHelper;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up in onActivityCreated, once getView() returns this layout.
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_discovery_panel,container, false);
		 context = getActivity();	
		cacheHelper = new TibbrUtils(context);	
		return view;
	}	
	
	@Override
	public final void onNetworkChecked(Object result) {
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)){
			// The result is also stored in the static NetworkState.isConnected.
			NetworkState.isConnected = true;
			refreshing = true;
			// The adapter is attached here or on refresh. Until then, the list has no adapter and
			// shows its empty view.
			listView.setAdapter(adapter);
			// false asks for the first page; the see-more click passes true.
			adapter.loadPage(false);			
		}else{
			NetworkState.isConnected = false;
			// No connection: the empty view is hidden and the custom message is shown with the
			// no-internet text.
			customMessageText.setText(com.tibco.tibbr.android.R.string.no_internet_connection_error_text);
			emptyView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}


	
    @Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		headerView = new TextView(getActivity());		
		headerView.setText(com.tibco.tibbr.android.R.string.popular_photos_and_videos_text);
		headerView.setTextColor(Color.BLACK);
		headerView.setTextSize(24);
		headerView.setPadding(10, 10, 10, 10);
		headerView.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.snow_white));
		listView = (ListView) getView().findViewById(android.R.id.list);
		discoveryHelper = new EmptyListHelper(context);
		emptyView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer=(RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		customMessageText = (TextView)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageTextView);
	
		ArrayList<Object> subjectFeedArray = new ArrayList<Object>();
		
		adapter = new PopularMediaAdapter(context, subjectFeedArray,this);
		
		// Added before any setAdapter call, which older ListView versions require for header
		// views.
		listView.addHeaderView(headerView);
		
		listView.setDividerHeight(0);
		
		listView.setBackgroundColor(getActivity().getResources()
				.getColor(com.tibco.tibbr.android.R.color.snow_white));
		
		seeMoreButton = (Button)
		View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");
		loadingView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading,null);
		loadingView.setTag("progress");
		// The switcher holds the see-more button as child 0 and the loading view as child 1; the
		// tags mark which child is which.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setVisibility(View.GONE);
		// Until onScroll replaces it, a click only clears refreshing.
		seeMoreButton.setOnClickListener(scrollListener);
		// false keeps the footer row from being selected.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(emptyView);
		 final SwipeRefreshLayout swipeContainer = 
				 (SwipeRefreshLayout)getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);

		 swipeContainer.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
                 com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
                 com.tibco.tibbr.android.R.color.orange_notification);
		 
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	//check if network is available
		    	ConnectivityManager connectivityManager = (ConnectivityManager)
		    			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	// No active network: stop the spinner at once, show a toast and reload nothing.
		    	if(connectivityManager.getActiveNetworkInfo() == null){
		    		swipeContainer.setRefreshing(false);
		    		 Toast.makeText(context, 
		    				 context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text) , Toast.LENGTH_SHORT).show();
		    	}else{
			        // Hide the refresh indicator after six seconds.
		    		new Handler().postDelayed(new Runnable() {
			              @Override
			              public void run() {
			            	  swipeContainer.setRefreshing(false);
			              }
			            }, 6000);
			    	// The adapter is attached here too, because a failed first network check
			    	// leaves the list without one.
			    	refreshing = true;
			    	if (listView.getAdapter() == null) {
			    		listView.setAdapter(adapter);
			    	}
				    adapter.loadPage(false);				    	 		    	
		    	}
		    }
		});		
		
		// Toggle the see-more button depending on the remaining data.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				
				// totalItemCount includes the header and footer rows, so they are left out before
				// comparing with pageSize.
				if(adapter.pageSize > totalItemCount - listView.getHeaderViewsCount()
						- listView.getFooterViewsCount()){

			 		// With pageSize 20, one header and one footer, a totalItemCount of 17 leaves
			 		// 15 items, fewer than a page, so the button reads no more data; 22 leaves 20
			 		// and shows see more.
			 		seeMoreButton.setVisibility(Button.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_data_text));
					seeMoreButton.setClickable(false);
				
				}else{
					seeMoreButton.setVisibility(Button.VISIBLE);
					seeMoreButton
							.setText(getString(com.tibco.tibbr.android.R.string.see_more_text));
					seeMoreButton.setClickable(true);
					// A new listener is set on each scroll event in this branch, replacing
					// scrollListener, so a click then loads the next page.
					seeMoreButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							adapter.loadPage(true);
						}
					});
				 }

			}
		});
		
		requestTask = new NetworkCheckTask(this,context);
		// Starts the load chain; onNetworkChecked receives the result.
		requestTask.execute(new Object[0]);		
	}

    /**
     * An onClickListener that resets the refreshing flag.
     */
    private View.OnClickListener scrollListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			refreshing = false;
		}
	   
    };
    
    /**
     * A public method for others to simply return the listView.
     *
     * @return listView
     */
    @Override
    public ListView getListView() {
    	
        return listView;
    }    
	
	/**
	 * Left empty: list data comes through the adapter's loadPage, not through a request made in
	 * this class.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {		
	}

	@Override
	public void onRequestFailed(Object results, IURLRequest request) {		
	}


    /**
     * @return the seeMoreButton
     */
    @Override
    public final Button getSeeMoreButton() {
    
        return seeMoreButton;
    }


    /**
     * @return the footerSwitcher
     */
    @Override
    public final ViewSwitcher getFooterSwitcher() {
    
        return footerSwitcher;
    }

	@Override
	public final boolean isRefreshing() {		
		// True from the start of each first-page load until clearRefreshing or a click through
		// scrollListener resets it.
		return refreshing;
	}

	@Override
	public final void clearRefreshing() {
		refreshing = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		// Shown in place of the list when the network check fails.
		return customMessageContainer;
	}
}

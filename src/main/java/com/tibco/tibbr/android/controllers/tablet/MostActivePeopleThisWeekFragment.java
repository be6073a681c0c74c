/*
 * Shows a tablet panel listing users, loaded by a PeopleListAdapter created with the key
 * "MOST_ACTIVE_PEOPLE_THIS_WEEK". onCreateView inflates the panel and keeps the host activity as
 * context, and onActivityCreated then builds the title view, list footer, empty view and
 * swipe-to-refresh before starting a NetworkCheckTask. That task reports back through
 * onNetworkChecked, which sets the static NetworkState.isConnected flag and, on NETOK, attaches
 * the adapter and starts the first load. The IListDelegate getters expose the list, the footer
 * switcher, the refreshing flag and the message container.
 */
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.adapters2.PeopleListAdapter;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class MostActivePeopleThisWeekFragment extends Fragment implements IListDelegate, INetChecker,
IRequestDelegate, TitleViewProvider
{ 
	private ListView listView;
	private PeopleListAdapter adapter;
	private Button seeMoreButton;
	private View loadingView;
	private TextView customMessageText, titleView;
	private ViewSwitcher viewSwitcher; 
	private RelativeLayout loadingContainer, customMessageContainer, loadingViewContainer;
	/**
	 * Static, so it is shared by every instance of this class; each newInstance call replaces it,
	 * and setUserVisibleHint checks it for null before use.
	 */
	static TextViewProvider textViewProvider;
	/**
	 * Assigned in onCreateView, so it is null until then; onActivityCreated and the refresh
	 * listener rely on it being set.
	 */
	Context context;	
	TibbrUtils helper; 
	private NetworkCheckTask loader;
	
	/**
	 * Set to true just before each loadData call, from both the network check and a swipe refresh;
	 * isRefreshing reports it and clearRefreshing resets it.
	 */
	boolean refreshing = false; 
	
	// Clears the refreshing flag on click
	private OnClickListener clearRefreshingListener = 
		new OnClickListener()
	{
		@Override
		public final void onClick(View arg0)
		{
			MostActivePeopleThisWeekFragment.this.refreshing = false;
		}
	};
	

	/**
	 * Handles the result of the network check
	 */  
	@Override
	public final void onNetworkChecked(Object msg)
	{
		// Only a result equal to NETOK counts as connected; every other state takes the else
		// branch.
		if(msg.equals(NetworkCheckTask.ConnectionState.NETOK))
		{
			// A static flag, so the result is visible to other code that reads NetworkState.
			NetworkState.isConnected = true;  
			refreshing = true; 
			// The adapter is attached after a successful network check or on refresh. Until then the list
			// has no adapter, so ListView keeps the empty view (loadingViewContainer) visible.
			listView.setAdapter(adapter);
			adapter.loadData(false); 
		}
		else
		{
			// The adapter stays unattached here, so the list keeps showing loadingViewContainer
			// until a swipe refresh attaches it.
			NetworkState.isConnected = false; 
			
		}
	}

	/**
	 * The provider goes into a static field rather than the arguments Bundle; "pos" is the only
	 * value stored in the arguments.
	 */
	public static Fragment newInstance(Context context, int pos, TextViewProvider textViewProv) {
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		textViewProvider = textViewProv;
		return Fragment.instantiate(context,
				MostActivePeopleThisWeekFragment.class.getName(), args);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.tablet_screen_discovery_panel, container, false);
		context = getActivity(); 
		helper = new TibbrUtils(context);
		return root;
	}
	@Override
	public final void setUserVisibleHint(boolean visible){
		super.setUserVisibleHint(visible);
		// Depends only on the static provider, not on views, so it does nothing harmful if the
		// fragment has no view yet.
		if (visible && textViewProvider != null) {
			textViewProvider.getTextView().setText(R.string.most_active_people_this_week_text);
			
		}

	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Built here but not added to the layout; it is handed out through getHeaderView.
		titleView = new TextView(getActivity());
		titleView.setText(R.string.most_active_people_this_week_text); 
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(24);
		titleView.setPadding(10, 10, 10, 10);
		titleView.setBackgroundColor(getActivity().getResources().getColor(R.color.lightest_gray));

		listView = (ListView)getView().findViewById(android.R.id.list);
		loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		// Both containers start hidden; bringToFront keeps the message container drawn above the
		// list once it is made visible.
		loadingContainer.setVisibility(View.GONE); 
		customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);

		customMessageContainer.bringToFront(); 
		customMessageText = (TextView) getView().findViewById(R.id.customMessageTextView); 
		
		ArrayList<User> entries = new ArrayList<User>();
		// Starts with an empty list and is not attached yet; attaching waits for the network check
		// or a refresh.
		adapter = new PeopleListAdapter(context, entries, this, this, "MOST_ACTIVE_PEOPLE_THIS_WEEK");
		
		listView.setDividerHeight(0);
		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.snow_white));

		// The footer switcher holds the see-more button as its first child and the loading view as
		// its second, so switching between them swaps the footer.
		seeMoreButton = (Button)View.inflate(context, R.layout.view_see_more, null); 
		seeMoreButton.setTag("seeMore"); 
		loadingView = View.inflate(context, R.layout.view_loading, null); 
		loadingView.setTag("progress"); 
		viewSwitcher = new ViewSwitcher(context);
		viewSwitcher.addView(seeMoreButton); 
		viewSwitcher.addView(loadingView); 
		// Added before any setAdapter call, which older Android versions require for footers;
		// passing false makes the footer unselectable.
		listView.addFooterView(viewSwitcher, null, false);   
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
		listView.setEmptyView(loadingViewContainer);
		
		
		// Set up refresh functionality 
		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		swipeContainer.setColorSchemeResources(R.color.green_event,
		       		R.color.blue_public,
		        	R.color.grey_black,
		        	R.color.orange_notification); 

		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh() 
			{
				ConnectivityManager cm =
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when there is no default network; only null is
				// treated as offline, so a network that exists but is not yet connected still goes
				// on to load.
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// Check if there's no network connectivity
				if(networkInfo == null)
				{
					swipeContainer.setRefreshing(false);
					Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();  
				}
				else
				{
					// Stop the refresh animation after six seconds
					Handler handler = new Handler();
					// The spinner is cleared after 6000 ms whether or not the load has finished.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() 
						{
							swipeContainer.setRefreshing(false); 
						}
					}, 6000); 
					refreshing = true; 
					// onNetworkChecked may already have attached the adapter; attaching it here
					// covers the case where the first check failed.
					if (listView.getAdapter() == null)
					{
						listView.setAdapter(adapter);
					}
					adapter.loadData(false);
				}
			}
		}); 
		// Started last because its callback uses listView and adapter, which are assigned above.
		loader = new NetworkCheckTask(this, context);
		loader.execute(); 
	}


	@Override
	public void onRequestFailed(Object result, IURLRequest finishedRequest) {

	}

	@Override
	public void onRequestFinished(IURLRequest finishedRequest) {

	}
	
	
	@Override
	public ListView getListView() {
		return listView;
	}
	
	@Override
	public final Button getSeeMoreButton()
	{
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher()
	{
		return viewSwitcher;
	} 
	
	@Override
	public final boolean isRefreshing()
	{
		return refreshing;
	}
	
	@Override
	public final void clearRefreshing()
	{
		this.refreshing = false;
	}
	
	
	@Override
	public final RelativeLayout getCustomMessageContainer()
	{
		return customMessageContainer;
	}
	@Override
	public final TextView getHeaderView() {
		return titleView;
	}



}

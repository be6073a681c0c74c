/*
 * Shows a tablet panel listing subject summaries, loaded by a SubjectListAdapter created with the
 * key "MOST_ACTIVE_SUBJECT_THIS_WEEK". onCreateView inflates the panel and records the activity as
 * context, and onActivityCreated then sets up the title view, list footer, empty view and swipe
 * refresh before running a NetworkCheckTask. Its onNetworkChecked callback updates the static
 * NetworkState.isConnected flag and, on NETOK, attaches the adapter and begins loading. The
 * IListDelegate getters expose the list, the footer switcher, the refreshing flag and the message
 * container.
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
import com.tibco.tibbr.android.feed.SubjectSummary;
import com.tibco.tibbr.android.adapters2.SubjectListAdapter;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class MostActiveSubjectsThisWeekFragment extends Fragment implements IListDelegate, INetChecker,
IRequestDelegate, TitleViewProvider
{ 
	private ListView listView;
	private SubjectListAdapter adapter;
	private Button seeMoreButton;
	private View loadingView;
	private TextView customMessageText, titleView;
	private ViewSwitcher viewSwitcher; 
	private RelativeLayout loadingContainer, customMessageContainer, loadingViewContainer;
	/**
	 * Static field shared across all instances; the most recent newInstance call sets it, and
	 * setUserVisibleHint guards against null.
	 */
	static TextViewProvider textViewProvider;
	/**
	 * Null until onCreateView runs; the view setup and the refresh listener both use it.
	 */
	Context context;	
	TibbrUtils helper; 
	
	/**
	 * Raised before each loadData call, whether from the network check or from a swipe;
	 * isRefreshing returns it and clearRefreshing lowers it.
	 */
	boolean refreshing = false; 
	private NetworkCheckTask loader;
	
	// Clears the refreshing flag on click
	private OnClickListener clearRefreshingListener = 
		new OnClickListener()
	{
		@Override
		public final void onClick(View arg0)
		{
			MostActiveSubjectsThisWeekFragment.this.refreshing = false;
		}
	};
	

	/**
	 * Handles the result of the network check
	 */  
	@Override
	public final void onNetworkChecked(Object msg)
	{
		// Anything other than NETOK is treated as disconnected.
		if(msg.equals(NetworkCheckTask.ConnectionState.NETOK))
		{
			// A static flag, readable by other code that checks NetworkState.
			NetworkState.isConnected = true; 
			refreshing = true; 
			// The adapter is attached once the network check passes or on refresh. Before that the adapter
			// is null, so ListView shows loadingViewContainer as the empty view.
			listView.setAdapter(adapter);
			adapter.loadData(false); 
		}
		else
		{
			// Without an attached adapter the list keeps its empty view until a swipe refresh
			// attaches one.
			NetworkState.isConnected = false; 
		}
	}

	/**
	 * The provider is kept in a static field, not in the arguments; the arguments carry only
	 * "pos".
	 */
	public static Fragment newInstance(Context context, int pos, TextViewProvider textViewProv) {
		 
		textViewProvider = textViewProv;
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		return Fragment.instantiate(context,
				MostActiveSubjectsThisWeekFragment.class.getName(), args);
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
		// Uses only the static provider, so it can run before the view exists.
		if (visible && textViewProvider != null) {
			textViewProvider.getTextView().setText(R.string.most_active_subjects_this_week_text);
		}

	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Not placed in the layout here; getHeaderView returns it to callers.
		titleView = new TextView(getActivity());
		titleView.setText(R.string.most_active_subjects_this_week_text); 
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(24);
		titleView.setPadding(10, 10, 10, 10);
		titleView.setBackgroundColor(getActivity().getResources().getColor(R.color.lightest_gray));

		listView = (ListView)getView().findViewById(android.R.id.list);
		loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		// Both containers start hidden; bringToFront keeps the message container above the list
		// once it is shown.
		loadingContainer.setVisibility(View.GONE); 
		customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		
		customMessageContainer.bringToFront(); 
		customMessageText = (TextView) getView().findViewById(R.id.customMessageTextView); 
		ArrayList<SubjectSummary> entries = new ArrayList<SubjectSummary>();
		// Created with an empty list and this fragment passed three times; it stays unattached
		// until the network check passes or a refresh runs.
		adapter = new SubjectListAdapter(context, entries, this, this, this, "MOST_ACTIVE_SUBJECT_THIS_WEEK");
		
		listView.setDividerHeight(0);
		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.snow_white));

		seeMoreButton = (Button)View.inflate(context, R.layout.view_see_more, null); 
		seeMoreButton.setTag("seeMore"); 
		loadingView = View.inflate(context, R.layout.view_loading, null); 
		loadingView.setTag("progress"); 
		// The footer switcher holds the see-more button as its first child and the loading view as
		// its second.
		viewSwitcher = new ViewSwitcher(context);
		viewSwitcher.addView(seeMoreButton); 
		viewSwitcher.addView(loadingView); 
		// Added before the adapter is ever set, which older Android versions require for footers;
		// false makes the footer unselectable.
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
				// A null result means no default network; only that case stops the refresh, so a
				// network that is present but not connected still proceeds.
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

					// The spinner is stopped after 6000 ms regardless of whether loading has
					// completed.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							swipeContainer.setRefreshing(false); 
						}
					}, 6000); 
					refreshing = true; 
					// Attaches the adapter only if the initial network check did not already do
					// so.
					if (listView.getAdapter() == null)
					{
						listView.setAdapter(adapter);
					}
					adapter.loadData(false);
				}
			}
		}); 
		// Runs last because onNetworkChecked uses listView and adapter, which are assigned above.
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

/*
 * Shows a list of subject summaries on a tablet panel, loaded through a SubjectListAdapter that
 * receives the fragment itself three times as its delegates. onCreateView inflates the layout and
 * sets context. onActivityCreated then uses that context to build the header, footer, adapter and
 * swipe-to-refresh handler before starting a NetworkCheckTask. The task reports to
 * onNetworkChecked, which attaches the adapter and loads data only when the network is up;
 * otherwise a later swipe does it. The refreshRequested flag is raised before every load and is
 * read and cleared through isRefreshing and clearRefreshing, while the getters hand out the views
 * built here.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.net.ConnectivityManager;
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SubjectListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.feed.SubjectSummary;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class SubjectWithMostFollowersThisWeekFragment extends Fragment implements IListDelegate, INetChecker, IRequestDelegate, TitleViewProvider{
	Context context;
	/**
	 * Started once, at the end of onActivityCreated; its result arrives in onNetworkChecked.
	 */
	private NetworkCheckTask subjectLoader;
	private SubjectListAdapter adapter;
	/**
	 * Holds the see-more button as its first child and the loading view as its second, so it shows
	 * the button until it is switched.
	 */
	private ViewSwitcher footerSwitcher;
	private View loadingFooterView;
	private Button seeMoreButton;
	TibbrUtils helper;
	
	private ListView listView;
	private RelativeLayout loadingViewContainer;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	private TextView customMessageText;
	private TextView headerText;
	/**
	 * Static, so every instance shares the provider from the most recent newInstance call; it
	 * stays null if newInstance was never called.
	 */
	static TextViewProvider textViewProvider;
	/**
	 * Set true just before each adapter.loadData call, so isRefreshing reports true from the start
	 * of a load until clearRefreshing or the click listener resets it.
	 */
	boolean refreshRequested = false;
	 private View.OnClickListener clickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	refreshRequested = false;
				
	        }
	    };

	/**
	 * The position goes into the argument bundle under the key pos; Fragment.instantiate builds
	 * the fragment through its no-argument constructor and attaches those arguments.
	 */
	public static Fragment newInstance(Context context, int pos, TextViewProvider textViewProvider) {
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        
        SubjectWithMostFollowersThisWeekFragment.textViewProvider = textViewProvider;
        		
        return Fragment.instantiate(context, SubjectWithMostFollowersThisWeekFragment.class.getName(), args);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View root = inflater.inflate(R.layout.tablet_screen_discovery_panel,container, false);
		 // Kept because onActivityCreated and the refresh handler use it; onActivityCreated runs
		 // after this method, so context is set by then.
		 context = getActivity();
		helper = new TibbrUtils(context);
        return root;
    }
	@Override
	public void onNetworkChecked (Object result){
		// Any result other than NETOK only records the offline state and leaves the list without
		// an adapter, so the empty view stays up.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			refreshRequested = true;
			// The adapter is attached here or on refresh, so offline the list keeps no adapter.
			listView.setAdapter(adapter);
			adapter.loadData(false);
			
		} else {
			NetworkState.isConnected = false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean show) {
		super.setUserVisibleHint(show);
		// The shared title is set only when the page becomes visible; the null check covers a
		// fragment created without newInstance.
		if(show && textViewProvider != null)
		{
			textViewProvider.getTextView().setText(R.string.subject_with_most_followers_text);
		}
		
	}
	   @Override
	   public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	     headerText = new TextView(getActivity());
	     headerText.setText(R.string.subject_with_most_followers_text);
	     headerText.setTextColor(android.graphics.Color.BLACK);
	     headerText.setTextSize(24);
	     headerText.setPadding(10, 10, 10, 10);
	     headerText.setBackgroundColor(getActivity().getResources().getColor(R.color.lightest_gray));
		// getView returns the root inflated in onCreateView, so these lookups work only after that
		// method has run.
		listView = (ListView) getView().findViewById(android.R.id.list);
		
		loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		
		customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		customMessageText = (TextView) getView().findViewById(R.id.customMessageTextView);
		
		ArrayList<SubjectSummary> list = new ArrayList<SubjectSummary>();
		// The adapter starts with an empty list and is not attached to the list view until the
		// network check or a swipe succeeds.
		adapter = new SubjectListAdapter(context, list, this, this, this, "SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK");
		
		listView.setDividerHeight(0);
		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.snow_white));
		
		seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");

		loadingFooterView = View.inflate(context, R.layout.view_loading, null);
		loadingFooterView.setTag("progress");

		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooterView);

		// Added before any adapter is attached, and passed as not selectable so taps on the footer
		// do not count as row selections.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With no adapter or an empty one, ListView shows loadingViewContainer in place of the
		// list, which holds until a load fills the adapter.
		listView.setEmptyView(loadingViewContainer);
		
		
		
		 final SwipeRefreshLayout swipeContainer =(SwipeRefreshLayout) getView().findViewById(R.id.swipe_container); // Setup refresh listener which triggers new data loading
		 swipeContainer.setColorSchemeResources(R.color.green_event, R.color.blue_public,R.color.grey_black, R.color.orange_notification);
		    
		 swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			    @Override
			    public void onRefresh() {
			        // A null active network means no connection, so the spinner is stopped at once
			        // and a toast is shown instead of loading.
			        if( ((ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null ){
				        // The spinner is hidden after a fixed 6000 ms whether or not the load has
				        // finished; the Handler binds to the main thread on which onRefresh runs.
				        new Handler().postDelayed(new Runnable() {
				            @Override public void run() {
				            	
				                	swipeContainer.setRefreshing(false);

				        }
								}, 6000); // Delay in millis
				         refreshRequested = true;
				           // The adapter is missing here when the first network check failed, so a
				           // swipe after reconnecting attaches it before loading.
				           if (listView.getAdapter() == null) {
				        	   listView.setAdapter(adapter);
				           }
				           adapter.loadData(false);
				           
				    } else{
				    	swipeContainer.setRefreshing(false);
				    	
				    	Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text) ,  Toast.LENGTH_SHORT).show();
				    }
		
		    }
		    });
	
		// Runs after all views and the adapter exist, because its callback uses listView and
		// adapter.
		subjectLoader = new NetworkCheckTask(this, context);
		subjectLoader.execute();
		  
		

	}
	

	@Override
	public ListView getListView() {   
		return listView;
	}

	@Override
	public void onRequestFailed(Object response, IURLRequest request) {

	}

	@Override
	public void onRequestFinished(IURLRequest request) {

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
		return refreshRequested;
	}

	@Override
	public void clearRefreshing() {
		refreshRequested = false;
	}
	

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public TextView getHeaderView() {
		
		return headerText;
	}
}

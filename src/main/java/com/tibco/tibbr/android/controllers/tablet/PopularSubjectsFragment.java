/*
 * Shows popular subjects in a list with a see-more footer and pull-to-refresh. newInstance puts
 * the position in the arguments and keeps the title provider in a static field, which
 * setUserVisibleHint uses to show this list's title when it becomes visible. onActivityCreated
 * builds the footer ViewSwitcher and an empty PopularSubjectAdapter and starts a NetworkCheckTask.
 * onNetworkChecked attaches the adapter and loads subjects when connected, and a swipe refresh
 * does the same when a network is active. The refreshing flag and the list views are exposed
 * through the IListDelegate methods.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.PopularSubjectAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.feed.SubjectDetail;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class PopularSubjectsFragment extends Fragment implements IListDelegate,
		INetChecker,IRequestDelegate {

	private ListView listView;
	private PopularSubjectAdapter adapter;
	private RelativeLayout emptyView;
	private NetworkCheckTask requestTask;
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;
	private View loadingView;
	boolean refreshing = false;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	Context context;
	/**
	 * Static: one provider for all instances, replaced by each newInstance call.
	 */
	static TextViewProvider listener; 
	TibbrUtils cacheHelper;
	
	public static Fragment newInstance(Context context, int pos,
			TextViewProvider provider) {
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		// The provider is not put in the bundle, only in the static field, so every instance uses
		// the one from the latest call.
		listener = provider;
		return Fragment.instantiate(context,
				PopularSubjectsFragment.class.getName(), args);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_discovery_panel,container, false);
		context = getActivity();	
		cacheHelper = new TibbrUtils(context);
	return view;
	}	
	
	@Override
	public final void onNetworkChecked(Object result) {
		// NETOK attaches the adapter and loads the first set of subjects; any other result only
		// clears NetworkState.isConnected, so the list, still without an adapter, keeps showing
		// its empty view.
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)){
			NetworkState.isConnected = true;
			refreshing = true;
			// The adapter is attached on NETOK or on refresh; otherwise the list keeps showing its empty
			// view.
			listView.setAdapter(adapter);
			adapter.loadSubjects(false);
			
		}else{
			NetworkState.isConnected = false;
		}
	}

	// Shows this panel's title when it becomes visible.
	@Override
	public final void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		// listener is null until newInstance has run, so the check avoids a null dereference when
		// the page becomes visible.
		if (isVisible && listener != null) {
			listener.getTextView().setText(com.tibco.tibbr.android.R.string.popular_subjects_text);
		}
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getView().findViewById(android.R.id.list);
		emptyView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer=(RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		// The adapter starts with an empty list and is not attached to the list until the network
		// check or a refresh.
		ArrayList<SubjectDetail> subjectFeedArray = new ArrayList<SubjectDetail>();		
		
		adapter = new PopularSubjectAdapter(context, subjectFeedArray,this,"POPULAR_SUBJECT_FRAGMENT");
		listView.setDividerHeight(0);		
		listView.setBackgroundColor(getActivity().getResources()
				.getColor(com.tibco.tibbr.android.R.color.snow_white));
		
        // Initializing the see more button of listview.
		seeMoreButton = (Button)
		View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");
		loadingView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading,null);
		loadingView.setTag("progress");
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		// The button starts hidden and this class sets no click or scroll listener for it; callers
		// reach it through getSeeMoreButton and getFooterSwitcher.
		seeMoreButton.setVisibility(View.GONE);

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
			    	// The spinner is stopped after 6000 ms whether or not loading has ended; the
			    	// adapter is attached here if the first network check failed.
			    	refreshing = true;
			    	if (listView.getAdapter() == null) {
			    		listView.setAdapter(adapter);
			    	}
				    adapter.loadSubjects(false);				    	 		    	
		    	}
		    }
		});		
		
		requestTask = new NetworkCheckTask(this,context);
		// Starts the load chain; onNetworkChecked receives the result.
		requestTask.execute(new Object[0]);
		
	}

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
	 * Left empty: subjects load through the adapter, not through a request made in this class.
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
		// True from the start of each first load until clearRefreshing resets it.
		return refreshing;
	}

	@Override
	public final void clearRefreshing() {
		refreshing = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
}

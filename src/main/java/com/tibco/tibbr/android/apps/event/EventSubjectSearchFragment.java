/*
 * Lists the subjects that match a search key and opens the event screen for the subject the user
 * taps. onCreateView reads the key from the arguments, and onActivityCreated wires the list, a
 * SubjectAdapter and a footer switcher before starting a NetworkCheckTask. The task answers
 * through onNetworkChecked, which loads the first page when the network is reachable or swaps the
 * list for the message container when it is not. Scrolling to the end or pressing the see-more
 * button asks the adapter for the next page. The loadingMore flag stops repeated scroll requests
 * until onRetry clears it.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.SubjectAdapter;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;

public class EventSubjectSearchFragment extends Fragment implements IListDelegate, INetChecker, Retryable
{
	
	/**
	 * Set when a scroll reaches the end and asks for the next page; it blocks further
	 * scroll-triggered loads until onRetry resets it.
	 */
	boolean loadingMore;
	private SubjectAdapter adapter;
	private Context context;
	private ListView subjectList;
	private NetworkCheckTask loadTask;
	/**
	 * Makes the failure branch switch views only on the first failed check in a row; a successful
	 * check clears it again.
	 */
	private boolean netFailed = false;
	/**
	 * When set true, onResume clears the adapter and reruns the network check; setup and a
	 * successful check leave it false.
	 */
	public boolean needsReload = false;
	private RelativeLayout loadingContainer;
	private RelativeLayout messageContainer;
	 protected Subject2 selectedSubject;
	String searchKey = null;
	private ListView resultsList;
	private Button seeMoreButton;
	private View loadingView;
	private ViewSwitcher footerSwitcher;
	/**
	 * Reported to the adapter through isRefreshing; it is set false before each page request and
	 * by clearRefreshing.
	 */
	boolean loadPending = false;
	
	
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get the resource view for this screen
		View rootView = inflater.inflate(R.layout.event_search_list_layout, container, false);	

		context = getActivity();
		
		Bundle dataBundle = getArguments();
		// The fragment needs an arguments bundle, as built by EventsSearchActivity.performSearch;
		// without one, getString is called on null and throws.
		searchKey = dataBundle.getString("searchKey");
	
		return rootView;
	}
	
	/**
	 * Sets up the result list, its adapter and footer once the view exists, then starts loading.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		messageContainer = (RelativeLayout)getView().findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		resultsList = (ListView)getView().findViewById(android.R.id.list);
		
		loadingContainer = (RelativeLayout)getView().findViewById(R.id.loading_view_container);
		// getListView returns resultsList, so this must come after resultsList is found; both
		// fields then refer to the same ListView.
		subjectList = getListView();
		subjectList.setOnItemClickListener(subjectClickListener);
		// While the adapter has no rows, the loading container is shown in place of the list.
		subjectList.setEmptyView(loadingContainer);

		ArrayList<Subject2> subjects = new ArrayList<Subject2>();	
		// The fragment is passed twice so the adapter can call back into it through the interfaces
		// it implements, such as getFooterSwitcher and isRefreshing.
		adapter = new SubjectAdapter(context, subjects, "SUBJECT_DIRECTORY", AppSettings.getLoggedInUserId(), this, this);
		adapter.setNotifyOnChange(true);
		adapter.clear();
		
		// listen to see more button clicks
		seeMoreButton = (Button)View.inflate(getActivity(), R.layout.view_see_more , null);
		loadingView = View.inflate(getActivity(), R.layout.view_loading , null);
		// The switcher holds the see-more button as its first child and the loading view as its
		// second, so one footer slot can show either one.
		footerSwitcher = new ViewSwitcher(getActivity());
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        seeMoreButton.setOnClickListener(seeMoreClickListener);

		// The footer is added before setAdapter, as older ListView versions require, and passing
		// false makes it unselectable.
		this.subjectList.addFooterView(this.footerSwitcher, null, false);
		
		needsReload = false;
		
		resultsList.setAdapter(adapter);
		needsReload = false;
		
		// The search text is set before the load task starts, so the first page requested in
		// onNetworkChecked is already filtered by the key.
		adapter.searchText = searchKey;
		
		// kick off the load task
		loadTask = new NetworkCheckTask(this, context);
		// Nothing is loaded here; the first page is requested only once onNetworkChecked reports
		// the result.
		loadTask.execute(new Object[0]);
		
	
		
		subjectList.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{		
				// Paging by scroll applies only past 10 items, a count that includes the footer
				// row.
				if(totalItemCount>10 && adapter!=null)
				{
					// Fires when the last row, the footer, is visible. Example: with 21 items, a
					// last visible position of 20 gives 20+1 == 21, so it triggers unless
					// selectedPosition is 19 or a load is already running.
					if (subjectList.getLastVisiblePosition()+1 == totalItemCount && subjectList.getLastVisiblePosition()-1 != adapter.selectedPosition && !loadingMore){
						loadingMore = true;	
						loadPending = false;
						adapter.loadSubjects(true);
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState)
			{
			}});

	}

	
	/**
	 * Returns the list view that shows the search results.
	 */
	@Override
	public ListView getListView() 
	{
		return this.resultsList;
	}
	
	/**
	 * Reloads the subjects when a reload has been requested.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing first keeps rows from a previous search from staying above the reloaded ones.
		if (needsReload) {
			if (adapter != null)
				adapter.clear();
			
			// kick off the load task
			loadTask = new NetworkCheckTask(this, context);
			loadTask.execute(new Object[0]);
		}
	}
	
	@Override
	public void onNetworkChecked(Object result) {
		
		// false asks the adapter for the first page rather than the next one, and the adapter is
		// bound again before the list is shown.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			 
			adapter.loadSubjects(false);
			 resultsList.setAdapter(adapter);
			subjectList.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			needsReload = false;
			netFailed = false;
		} else {
			
			// A repeated failure leaves the views as they are until a success resets netFailed.
			if (!netFailed) {
				subjectList.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
				netFailed = true;
			}
			
		}
	}

	@Override
	public void onRetry() {
		 // Lets a later scroll to the end request the next page again.
		 loadingMore = false;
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
		
		return loadPending;
	}

	/**
	 * Subject click listener
	 */
	private AdapterView.OnItemClickListener subjectClickListener = new AdapterView.OnItemClickListener () 
	{
		// selecting the item is passed as parameter
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			// take the subject at the clicked position
			selectedSubject = (Subject2)parent.getAdapter().getItem(position);
			// Clicks where the adapter returns no item are ignored.
			if (selectedSubject != null) 
			{
				int  subjectId = selectedSubject.id;
				String subjectName = selectedSubject.getDisplayOrName();
				// The extra names and the subject search type match the subject branch that
				// UIEventAppActivity.onCreate reads.
				Intent i = new Intent(context,UIEventAppActivity.class);
				i.putExtra("searchType",AppConstants.searchEventSubjectAction);
				i.putExtra("subjectID",subjectId);
				i.putExtra("subjectName",subjectName);
				context.startActivity(i);
			}

		}
	};
	
	@Override
	public void clearRefreshing()
	{
		loadPending = false;
	}

	

	@Override
	public RelativeLayout getCustomMessageContainer(){
		return messageContainer;
	}
	/**
	 *  loads the next page of subjects when the see more button is clicked
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Requests the next page the same way the scroll listener does, but without checking
			// loadingMore.
			loadPending = false;
			adapter.loadSubjects(true);
		}
	}; 
	
}

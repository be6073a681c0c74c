/*
 * Shows a subject's followers as a staggered grid of user cards and lets one card at a time flip
 * over to show actions. onActivityCreated finds the views, registers a logout receiver and starts
 * a NetworkCheckTask. Its result arrives in onNetworkChecked, which either shows the error
 * container or sends a FollowersRequestModel2 for page 1 with this fragment as delegate. The
 * request outcome is posted to reloadHandler, which builds the SpecializedPeopleAdapter from the
 * request's followers and hides the loading view. Scrolling to the end loads more pages, gated by
 * loadingMore through setBusy, while canFlip, contentView and viewFlipper track the single card
 * that onSelectLong flips and onReset flips back.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.adapters2.SpecializedPeopleAdapter;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewLongSelectListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.PeopleActionsHelper;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request2.FollowersRequestModel2;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * People Specialized view
 * 
 */
public class PeopleSpecializedScreenNew extends Fragment
		implements
			GestureOverlayView.OnGesturePerformedListener,
			INetChecker,IRequestDelegate,ViewLongSelectListener,LayoutHolder {

	// Data variables.
	private int subjectId;
	private TibbrUtils networkHelper;

	// People list.
	private ArrayList<User> people;
	// People adapter.
	private SpecializedPeopleAdapter adapter;


	// Views containers.
	private StaggeredGridView staggeredGridView;
	/**
	 * Same view as wallLoadingView, since both look up R.id.wallLoading; getContainer returns it.
	 */
	private RelativeLayout wallLoadingOverlay;

	// Gestures recognition handlers.
	private GestureLibrary gestureLibrary;

	/**
	 * Created on each successful network check; reloadHandler reads its followers once the request
	 * reports back.
	 */
	private FollowersRequestModel2 peopleRequest;

	/**
	 * Connectivity probe started at the end of onActivityCreated; it reports back through
	 * onNetworkChecked.
	 */
	private NetworkCheckTask dataLoader;

	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Only inflates and reads arguments here; view lookups wait for onActivityCreated, when
		// getView() returns this layout.
		View view = inflater.inflate(
				com.tibco.tibbr.android.R.layout.view_peoplespecialized_staggered, container, false);
		Bundle arguments = getArguments();
		// The fragment must be created with an arguments bundle, or this line throws on a null
		// bundle.
		subjectId = arguments.getInt("subjectId");
		
		// Unchecked cast: a "key" entry, if present, must be a serializable ArrayList of User.
		initialPeople = (ArrayList<User>) arguments.getSerializable("key");
		
		// The hosting activity, kept for the TibbrUtils, the network task, the request and the
		// adapter built later.
		context=getActivity();		
		
		networkHelper = new TibbrUtils(context);
		
		return view;
	}
	
	

	Context context;
	private RelativeLayout seeMoreProgress;
	/**
	 * True while a further page is loading; onScroll skips loadPage while it is set, and only
	 * setBusy changes it.
	 */
	boolean loadingMore = false;
	
	@Override
	public final RelativeLayout getContainer() {
		return wallLoadingOverlay;
	}

	/**
	 * Card last flipped by onSelectLong; null until the first long press, which keeps onReset from
	 * animating a flipper that was never looked up.
	 */
	private View contentView ;
	
	/**
	 * Closes the hosting activity when the logout broadcast registered in onActivityCreated
	 * arrives.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().finish();
		}
	};    
	private ArrayList<User> initialPeople;
	public TextView loadingText;
	private RelativeLayout loadingContainer;
	private RelativeLayout wallLoadingView;
	private RelativeLayout customMessageContainer;
	
    @Override
	public final void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		
		// Starts hidden and on top, so when shown after a failed check or request it covers the
		// grid.
		customMessageContainer=(RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
				
		wallLoadingView = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.wallLoading);

		loadingContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.loadingContainer);

		loadingText = (TextView) loadingContainer
				.findViewById(com.tibco.tibbr.android.R.id.loadingText);

		// Stays visible until reloadHandler hides it on a request outcome.
		wallLoadingView.setVisibility(View.VISIBLE);
		// Screen common views, mostly for dims and loading overlay.
		wallLoadingOverlay = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.wallLoading);

		getView().findViewById(com.tibco.tibbr.android.R.id.closePeopleSpecialisedBtn).setVisibility(View.GONE);
		
		seeMoreProgress = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		// People grid related initializations.
		staggeredGridView = (StaggeredGridView) getView()
				.findViewById(com.tibco.tibbr.android.R.id.staggeredGridViewSpecialisedView);

		// Margin between cells.
		final int margin = getResources()
				.getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
		staggeredGridView.setItemMargin(margin); // set the GridView margin

		staggeredGridView.setOnScrollListener(new StaggeredGridView.GridScrollListener(){

			
			@Override
			public void onScrollStateChanged(int state) {
					// Any change of scroll state flips back an open card.
					onReset();
					
			}
			
			// check if last item of page reached
			@Override
			public void onScroll(int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				// Fires when at least 10 items exist, the adapter is set, its index differs from
				// the item count, and the last item is on screen: with 20 items, first visible 14
				// and 6 visible, 20 - 14 - 6 = 0, so it loads; with first visible 12 the result is
				// 2 and nothing happens.
				if (totalItemCount >= 10
						&& adapter != null
						&& totalItemCount != adapter.index 
						&& ((totalItemCount
								- firstVisibleItem - visibleItemCount) == 0)) {
					if(!loadingMore){
						// Raising loadingMore before the load keeps further scroll events at the
						// bottom from starting duplicate page loads.
						setBusy(true);
						adapter.loadPage(true);				
					}
				}
				
			}});
			  

		    /**
		     * Register local object's custom intent filters.
		    */
		   IntentFilter intentFilter = new IntentFilter();
		   intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		    // Only senders holding APP_BROADCAST_PERMISSION can deliver the logout action;
		    // onDestroy unregisters the receiver.
		    getActivity().registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		    
		    dataLoader = new NetworkCheckTask(this,context);
		    // Starts the load chain; the task hands its result to onNetworkChecked.
		    dataLoader.execute(new Object[0]);
	}

	
	/**
	 * An handler for when a swipe gesture is performed.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView arg0, Gesture gesture) {
		// Any prediction named "swipe" (case ignored) with a score above 1.0 finishes the hosting
		// activity.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe")) {
				// A recognized swipe closes the screen.
				getActivity().finish();
			}
		}
	}


	
	@Override
	public final void onReset() {
		// Undoes the flip made by onSelectLong: only when a card is flipped (canFlip false) and
		// recorded does it replay the flip animation on that card and allow a new flip.
		if(!canFlip && contentView != null){
			ViewAnimations.animate(viewFlipper,ViewAnimations.AnimationType.FLIP);
			canFlip = true;
		}

	}


	/**
	 * Created along with the fragment, so it is bound to that thread's looper; the request
	 * callbacks post here and the view changes run on that thread.
	 */
	private Handler reloadHandler = new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
		
			// 0: the request failed; shown as a failed network check is, in place of the grid.
			if (msg.what == 0) {
				staggeredGridView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
				wallLoadingView.setVisibility(View.GONE);
				return;
			}
			// On success the first page of followers becomes the adapter's list; loadPage(false)
			// starts from it and the loading view is then hidden.
			people = peopleRequest.followers;
			adapter =new SpecializedPeopleAdapter(null,context, people,
					PeopleSpecializedScreenNew.this,subjectId,PeopleSpecializedScreenNew.this);
			staggeredGridView.setAdapter(adapter);
			staggeredGridView.setScrollbarFadingEnabled(true);
			adapter.loadPage(false);
			wallLoadingView.setVisibility(View.GONE);
		}
	};
	
	
	@Override
	public void onRequestFinished(IURLRequest request) {
						
	    // 1 is a finished request; 0 is sent by onRequestFailed.
	    reloadHandler.sendEmptyMessage(1);	
	}




	@Override
	public void onRequestFailed(Object results, IURLRequest request) {
		reloadHandler.sendEmptyMessage(0);
	}
	


	@Override
	public final void onDestroy() {
		super.onDestroy();
		try{
			// unregisterReceiver throws when the receiver was never registered, for example if the
			// fragment is destroyed before onActivityCreated; the exception is only logged.
			getActivity().unregisterReceiver(logoutReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
   
    /**
     * True when no card is flipped; a long press flips a card and sets it false, and onReset sets
     * it back.
     */
    private boolean canFlip = true;
    
    private CustomViewFlipper viewFlipper;
	@Override
	public final void onSelectLong(View contentView, User user) {
		// Flipping back any open card first keeps at most one card flipped; after onReset canFlip
		// is true, so the block below runs on every long press.
		onReset();
		if(canFlip){
		this.contentView = contentView;
		viewFlipper = (CustomViewFlipper)contentView.findViewById(com.tibco.tibbr.android.R.id.peopleSpecializedViewFlipper);
		// Binds this user's action buttons on the card before it flips to show them.
		new PeopleActionsHelper(getActivity(),user,contentView).bindClickListeners();
		ViewAnimations.animate(viewFlipper,ViewAnimations.AnimationType.FLIP);
		canFlip = false;
		}
	}

	@Override
	public final void onNetworkChecked(Object result) {
		
		// NETOK requests page 1 of the subject's subscribers for the logged-in user with the cache
		// off; any other state shows the error container in place of the grid.
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)){
					    	
            peopleRequest = new FollowersRequestModel2(context, this);
            
            String requestURL = ApiUrls.buildSubscribersUrl(AppSettings.getLoggedInUserId(), subjectId,1);
            requestURL = TibbrUtils.buildFullUrl(requestURL);
            peopleRequest.useCache = false;
            // This fragment then receives onRequestFinished or onRequestFailed, which post 1 or 0
            // to reloadHandler.
            peopleRequest.delegate = this;
            peopleRequest.execute(requestURL);	
           
        } else {
        	// Showing the in app message informing user about the error.
        	staggeredGridView.setVisibility(View.GONE);
    		customMessageContainer.setVisibility(View.VISIBLE);
        }
		
	}


	@Override
	public final boolean isEmpty() {	
	    // Always reports not empty.
	    return false;
	}


	@Override
	public final void setBusy(boolean flag) {
		// Shows or hides the bottom progress view and sets loadingMore, which onScroll checks
		// before loading another page.
		if (flag) {
			seeMoreProgress.setVisibility(View.VISIBLE);
			
		} else {
			seeMoreProgress.setVisibility(View.GONE);
			
		}
		loadingMore = flag;
	}
}

/*
 * Shows a scrollable list of subjects that loads only after a network check succeeds. onCreate
 * wraps the pull-to-refresh layout in a gesture overlay, builds a SubjectAdapter and a see-more or
 * loading footer, then starts a NetworkCheckTask. The task reports back through onNetworkChecked,
 * which loads the first page or shows the custom message container. Later pages come from
 * scrolling to the end or from the see-more button, with isLoadingMore stopping repeated loads
 * until onRetry clears it. The static reloadOnResume flag makes onResume load the list again, and
 * a logout broadcast closes the screen.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.SubjectAdapter;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.io.Serializable;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Passes itself to the adapter and to NetworkCheckTask as a delegate, so it exposes its footer
 * views, message container and refresh flag through the interface methods below.
 */
public class UIShowSubjectsList extends ListActivity implements OnGesturePerformedListener, IListDelegate, INetChecker, Retryable,Serializable  {
	private Context context = null;
	private EmptyListHelper viewHelper;
	private TextView screenTitle;
	private ImageView backActionBar;
	private RelativeLayout customMessageContainer;

	/**
	 * Should reload list on resume
	 */
	public static boolean reloadOnResume = false;

	/**
	 * Refresh list
	 */
	boolean refreshRequested = false;

	/**
	 * Refresh pending
	 */
	private boolean refreshPending = false;

	/**
	 * The overlay is the root content view, so a recognised gesture anywhere on the screen reaches
	 * onGesturePerformed.
	 */
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;

	/**
	 * The list view
	 */
	private ListView listView;

	/**
	 * Subject adapter
	 */
	private SubjectAdapter subjectAdapter;

	/**
	 * Loading task
	 */
	private NetworkCheckTask loadTask;

	/**
	 * The loading view
	 */
	private RelativeLayout loadingView;

	/**
	 * Is loading more
	 */
	boolean isLoadingMore;

	/**
	 * Last clicked subject
	 */
	private Subject2 selectedSubject;
	/**
	 * See more button footer
	 */
	private Button seeMoreButton;

	/**
	 * Footer switcher
	 */
	private ViewSwitcher footerSwitcher;

	/**
	 * The loading footer
	 */
	private View loadingFooter;


	private RelativeLayout loadingContainer;

	/**
	 * Final alias of this, so the anonymous listeners can reach the activity's fields.
	 */
	private final UIShowSubjectsList self;

	/**
	 * Read from the "controller" intent extra, and used only to choose the screen title; requestId
	 * comes from the "id" extra, defaulting to -1, and is passed to the adapter.
	 */
	private String controller;
	private int requestId;
	
	/**
	 * context and self are both the activity itself and are set before onCreate runs.
	 */
	public UIShowSubjectsList(){
		context = this;
		self = this;
	}

	/**
	 * on delegate result method, callback for network state
	 */
	@Override
	public final void onNetworkChecked(Object result) {
		// On NETOK the first page is requested (false means not a next page) and the adapter is
		// attached. The static flag is also cleared, so onResume does not load the list a second
		// time.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			subjectAdapter.loadSubjects(false);
			setListAdapter(subjectAdapter);
			UIShowSubjectsList.reloadOnResume=false;
		} else if(!refreshPending) {
			listView.setVisibility(View.GONE);	
			customMessageContainer.setVisibility(View.VISIBLE);
		}
		// Cleared after every result, so only the check started by that swipe suppresses the
		// message.
		refreshPending = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self.gestureOverlay  = new GestureOverlayView(self);
		View view   = getLayoutInflater().inflate(R.layout.list_custom_pulltorefresh, null);

		self.gestureOverlay.addView(view);
		self.gestureOverlay.setGestureColor(Color.TRANSPARENT);
		self.gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		self.gestureOverlay.addOnGesturePerformedListener(this);  

		gestureLibrary = GestureLibraries.fromRawResource(self, R.raw.gestures);
		// finish() does not stop the rest of onCreate, so the views are still set up before the
		// activity closes.
		if (!gestureLibrary.load()) {
			self.finish();
		}
		setContentView(self.gestureOverlay);

		viewHelper = new EmptyListHelper(context);

		customMessageContainer = (RelativeLayout)findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		RelativeLayout header = (RelativeLayout)findViewById(R.id.header_plain);

		header.bringToFront();

		self.controller = getIntent().getStringExtra("controller");
		self.requestId =getIntent().getIntExtra("id", -1);

		screenTitle = (TextView)findViewById(R.id.screenTitle);
		if (controller.equalsIgnoreCase("TIBBR_USER_SUBSCRIPTION")) {
			screenTitle.setText(self.context.getResources().getString(R.string.subject_list_menu_title));
		}else {
			screenTitle.setText("");
		}
		

		backActionBar = (ImageView)findViewById(R.id.menuBackActionBar);
		backActionBar.setVisibility(ImageView.VISIBLE);

		backActionBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				self.finish();

			}
		});

		self.loadingView = (RelativeLayout)findViewById(R.id.loading_view_container);


		self.loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
		self.loadingContainer.setVisibility(View.GONE);

		self.listView = getListView();



		final SwipeRefreshLayout  swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeContainer.setColorSchemeResources(R.color.green_event, 
				R.color.blue_public,
				R.color.grey_black, 
				R.color.orange_notification);

		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is hidden by a fixed 6000 ms timer, not when loading ends.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						swipeContainer.setRefreshing(false);

					}
				}, 6000);
				// refreshRequested lets the delegate report, through isRefreshing, that this load
				// is a refresh and not a next page.
				self.refreshRequested = true;
				refreshPending=true;
				self.loadTask = new NetworkCheckTask(UIShowSubjectsList.this,self.context);
				self.loadTask.execute();
			}
		});


		self.listView.setOnItemClickListener(self.itemClickListener);
		// The loading view is shown whenever the adapter holds no items, for example after
		// onResume clears it.
		self.listView.setEmptyView(loadingView);

		ArrayList<Subject2> subjects = new ArrayList<Subject2>();
		subjectAdapter = new SubjectAdapter(context,subjects, "TIBBR_USER_SUBSCRIPTION",requestId,this,this);
		subjectAdapter.setNotifyOnChange(true);
		subjectAdapter.clear();

		/* Create , configure buttons view */
		seeMoreButton = (Button) View.inflate(self, R.layout.view_see_more, null);
		loadingFooter = View.inflate(self, R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(self);
		// Child 0 of the switcher is the see-more button and child 1 is the loading footer.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		// Listen on click 
		seeMoreButton.setOnClickListener(seeMoreListener);  

		// The footer is added as not selectable, so item clicks never land on it.
		self.listView.addFooterView(footerSwitcher,null, false);


		UIShowSubjectsList.reloadOnResume=false;
		self.loadTask = new NetworkCheckTask(this,self.context);
		self.loadTask.execute();
		self.listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// load the next page once the last item is visible
				if(totalItemCount>10) {
					if(subjectAdapter!=null) {
						if(listView.getLastVisiblePosition()+1 == totalItemCount &&
								listView.getLastVisiblePosition()-2 != subjectAdapter.selectedPosition
								&& !isLoadingMore)
						{
							isLoadingMore=true;
							refreshRequested=false;
							subjectAdapter.loadSubjects(true);
						}
					}
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Only senders holding the app broadcast permission can reach this receiver. It is
		// unregistered in onDestroy.
		self.registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null); 

	}



	/**
	 * On item click listener
	 */
	private OnItemClickListener itemClickListener =new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The item is read through the parent's adapter because the list wraps SubjectAdapter
			// to add the footer. A null item opens nothing.
			self.selectedSubject = (Subject2) parent.getAdapter().getItem(position);
			if(self.selectedSubject!=null) {
				Intent intent = new Intent(self.context, UISubjectWallScreen.class);
				intent.putExtra("subjectId", selectedSubject.id);
				intent.putExtra("subjectName", selectedSubject.name);
				intent.putExtra("subjectDisplayName", selectedSubject.getDisplayOrName());
				startActivity(intent);
			}
		}  
	};

	/**
	 * The broadcast receiver
	 */
	private  BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive( Context context, Intent intent ) {
			self.finish();
		}
	};


	@Override
	protected void onDestroy() {
		// The AQuery cache is cleaned only when this activity is the root of its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}
		try {
			self.unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);

		for (Prediction prediction : predictions) 
		{ 
			// Any prediction named "swipe" with a score above 1.0 closes the screen; other names
			// and lower scores are ignored.
			if (prediction.score > 1.0  )
			{
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					self.finish();
				}	
			}
		}
	}
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(self.reloadOnResume) {
			if(subjectAdapter!=null) {
				// The adapter is cleared so the empty loading view shows until the network check
				// and reload finish.
				subjectAdapter.clear();
			}
			self.loadTask = new NetworkCheckTask(this,self.context);
			self.loadTask.execute();
		}
	}

	@Override
	public final void onRetry() {
		// Lets the scroll listener start another next-page load.
		self.isLoadingMore=false;
	}

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;	
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public final boolean isRefreshing() {
		// True after a swipe refresh; false after a next-page request or clearRefreshing.
		return refreshRequested;

	}

	@Override
	public final void clearRefreshing() {
		refreshRequested = false;

	}

	/**
	 * See more listener
	 */
	private OnClickListener seeMoreListener =new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Unlike the scroll path, this does not set isLoadingMore.
			refreshRequested = false;
			subjectAdapter.loadSubjects(true);			
		}  
	};

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

}

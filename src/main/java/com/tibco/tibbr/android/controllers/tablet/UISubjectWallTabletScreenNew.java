/*
 * Shows a subject's messages in a staggered grid, with a sliding drawer that lists the subject's
 * timeline by year and month. onCreateView reads the subject id and timeline list from the
 * fragment arguments and takes the subject data from the hosting SubjectWallActivity.
 * onActivityCreated binds the views, wires the drawer and the broadcast receivers, then starts a
 * network check; onNetworkChecked binds the adapter and loads the first page. Expanding a year
 * that has no months fetches them, and onRequestFinished posts the parsed months to uiHandler,
 * which attaches them to that year. Broadcasts and request results all reach the grid and the
 * drawer through uiHandler messages, whose what codes are the int fields and literals below.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.adapters2.TimelineAdapter;
import com.tibco.tibbr.android.adapters2.TimelineEntry;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.helpers.RequestResultHandler;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.feed.DateRange;
import com.tibco.tibbr.android.request2.GetRequestTask;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * UISubjectWallTabletScreenNew class, tablet screen showing a subject's wall with a timeline drawer.
 *
 */
public class UISubjectWallTabletScreenNew extends Fragment implements GestureOverlayView.OnGesturePerformedListener, ViewBinder, IActions, IListDelegate, INetChecker, IRequestDelegate, ItemClickHandler, LayoutHolder {
    private GestureLibrary gestureLibrary;
    /**
     * True while every item shows its front face; onItemAction sets it false after flipping an
     * item to its action view, and onDismiss sets it back to true.
     */
    private boolean wallShown = true;
    private RequestResultHandler layoutConfig;
    TibbrUtils dimensionUtils;
    private ImageView notificationIcon;
    private Button notificationCountButton;
    private View horizontalBar;
    public Context context;
    private RelativeLayout container, seeMoreProgress,wallLoadingView,customMessageContainer; 
    private ViewFlipper contentFlipper;
    /**
     * The item view currently flipped to its action side; onDismiss flips back only when this is
     * set.
     */
    private View backView = null;
    private MessageListAdapter messageAdapter;
    private String subjectKey;
    private String messageType;
    private int notificationCount = 0;
    private int subjectId;
	private SlidingDrawer timelineDrawer;
	private ImageView drawerHandle;
	private RelativeLayout loadingContainer;
	public TextView loadingText;
	private NetworkCheckTask dataLoader;
	
	
	/**
	 * uiHandler's what codes: 2 added post, 4 posted model, 5 loaded months, 34 wall refresh, 35
	 * SSL alert, 40 delete. They must stay distinct because handleMessage picks the first matching
	 * branch.
	 */
	private int monthsLoadedMsg = 5;
	private int messageModelMsg = 4;

	ExpandableListView monthsListView;
	/**
	 * One TimelineEntry per DateRange from the arguments; entries with an empty monthName are year
	 * headers whose children are filled in lazily.
	 */
	ArrayList<TimelineEntry> monthGroups;
	ArrayList<DateRange> pendingMonths;
	int selectedGroup;
	
	private ArrayList<DateRange> timeLineMonths = new ArrayList<DateRange>();
    public StaggeredGridView gridView;

	public static HashMap cache = new HashMap();
	public static int counter = 0;
	
	/**
	 * Reported by isRefreshing and isEmpty; the scroll listener clears it before loading the next
	 * page.
	 */
	boolean refreshPending; 
	
	public UISubjectWallTabletScreenNew(){
		
	}

	/**
	 * Replaces monthGroups with a new list that wraps each DateRange in order, so an empty input
	 * leaves the drawer with no groups.
	 */
	private void buildMonthGroups(ArrayList<DateRange> list) {
    	monthGroups = new ArrayList<TimelineEntry>();
    	for (int i = 0; i < list.size();i++) {
    		monthGroups.add(new TimelineEntry(list.get(i)));
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_subject_wall_message, container, false); 
		// Bundle.getInt returns 0 when the key is missing, and onActivityCreated builds the
		// adapter only for a non-zero id.
		this.subjectId = getArguments().getInt("subjectId");
		// The list must be present, because buildMonthGroups reads its size in onActivityCreated.
		this.timeLineMonths = (ArrayList<DateRange>)getArguments().getSerializable("timeLineMetaData");
		
		this.context = this.getActivity();
		dimensionUtils = new TibbrUtils(context);
		// the subject and names bindView posts to, from the subject wall that hosts this fragment
		layoutConfig = new RequestResultHandler(uiHandler);
		// The host activity must be a SubjectWallActivity; any other activity makes these casts
		// throw ClassCastException.
		layoutConfig.dataStore = ((SubjectWallActivity) context).screenHelper.subject;
		subjectKey = ((SubjectWallActivity) context).subjectDisplayName;
		messageType = ((SubjectWallActivity) context).subjectName;
		return view;
	}

	@Override
	public RelativeLayout getContainer() {
		return this.container;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Any prediction named swipe, in any case, with a score above 1.0 finishes the host
		// activity.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
			getActivity().finish();
			}
		}
	}

	// Closes an open item action view on scroll and loads more messages at the end of the list.
	private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {
		@Override
		public void onScrollStateChanged(int scrollState) {
			// Any change of scroll state closes an item's open action view.
			onDismiss();
		}

		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With 20 items, first visible 14 and 6 visible, 14 + 6 = 20 and the next page loads.
			// seeMoreShown, set by setBusy(true), blocks a second request until setBusy(false);
			// grids of 5 items or fewer never page.
			if (totalItemCount > 5 && messageAdapter != null && totalItemCount == firstVisibleItem + visibleItemCount
					&& !seeMoreShown) {
				setBusy(true);
				refreshPending = false;
				messageAdapter.loadMessages(true);
			}
		}
	};

	private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {

			Message message = new Message();
			message.what = modelAddedMsg;

			// A missing extra gives id 0; the post is looked up in MessagePostRequest.sharedData
			// and handed to uiHandler, which puts it first in the grid.
			int messageId = intent.getIntExtra("messageId", 0);

			message.obj = (Message2) MessagePostRequest.sharedData
					.get(messageId);
			uiHandler.sendMessage(message);

		}
	};

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().finish();
		}
	};
	
	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = sslAlertMsg;
            uiHandler.sendMessage(message);
	     }
	};
	
	private BroadcastReceiver deleteMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			Message message = new Message();
			// Code 40 makes uiHandler remove lastMessageModel from the grid.
			message.what = 40;
            uiHandler.sendMessage(message);
        }
	};
	
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {

			Message message = new Message();
			message.what = messageModelMsg;

			// The posted message arrives whole in the messageModel extra, unlike the shared post,
			// which is looked up by id.
			message.obj = (Message2) intent.getExtras().get("messageModel");
			
			uiHandler.sendMessage(message);
		}
	};

	@Override
	public ListView getListView() {
		// Messages are shown in gridView, so no ListView is handed to callers.
		return null;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return null;
	}

	/*
	 * Initialise required components for UI class.
	 */
	@SuppressLint("NewApi") 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
         
    	getView().findViewById(R.id.tabletScreenTitle);
    	seeMoreProgress = (RelativeLayout)getView().findViewById(R.id.tabletSubjectSeeMoreInProgress);    
    	
    	wallLoadingView = (RelativeLayout)getView().findViewById(R.id.wallLoading);
    	loadingContainer = (RelativeLayout)getView().findViewById(R.id.loadingContainer);
		// loadingText is looked up inside loadingContainer, not the whole fragment view.
		loadingText = (TextView)loadingContainer.findViewById(R.id.loadingText);
    	wallLoadingView.setVisibility(View.GONE);
		
		customMessageContainer = (RelativeLayout)getView().findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		
    	notificationIcon = (ImageView)getView().findViewById(R.id.notificationIcon);
        notificationCountButton = (Button)getView().findViewById(R.id.notificationCountButton);
        horizontalBar = getView().findViewById(R.id.horizontalBar);
    	
    	gridView = (StaggeredGridView)getView().findViewById(R.id.subjectStaggeredGridView);
    	// container is the same wallLoading layout as wallLoadingView; getContainer returns it to
    	// LayoutHolder callers.
    	container = (RelativeLayout)getView().findViewById(R.id.wallLoading);

		if(this.subjectId != 0){
    		ArrayList<Message2> mList = new ArrayList<Message2>();
			this.messageAdapter = new MessageListAdapter(this.context, mList, this.subjectId, -1, this, this); 
			messageAdapter.sourceTag = "SUBJECTWALLSCREEN";
		}

    	 // Marked connected until the network check reports; onNetworkChecked then sets the real
    	 // state.
    	 NetworkState.isConnected = true;
         
         gridView.setScrollbarFadingEnabled(true);
         gridView.setOnScrollListener(scrollListener);
         
         // The margin dimension is read in pixels and used as the gap between grid items.
         int  margin = getResources().getDimensionPixelSize(R.dimen.margin);
         gridView.setItemMargin(margin);
         
         /*** TIMELINE ****/
 		timelineDrawer = (SlidingDrawer)getView().findViewById(R.id.timelineSlidingDrawer);
 		
 		
 		ConnectivityManager connMgr;
 		connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
 		
 		// With no active network the drawer is hidden, so the timeline can't be opened offline.
 		if (activeInfo == null) {
 			timelineDrawer.setVisibility(View.GONE);
 		}
 		
 		drawerHandle = (ImageView)getView().findViewById(R.id.handle);
 		timelineDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
 			@Override
 			public void onDrawerOpened() {
 				// While open, the 30 dp handle fills the drawer height on a black background with
 				// the transparent handle image.
 				drawerHandle.setLayoutParams(new FrameLayout.LayoutParams(dimensionUtils.dpToPx(30), LayoutParams.MATCH_PARENT));
 				drawerHandle.setBackgroundColor(getResources().getColor(R.color.Black));
 				drawerHandle.setImageResource(R.drawable.timeline_handle_transparent);
 			}
 		});
 		timelineDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
 			@Override
 			public void onDrawerClosed() {
 				drawerHandle.setLayoutParams(new FrameLayout.LayoutParams(dimensionUtils.dpToPx(30), LayoutParams.WRAP_CONTENT));
 				// Color.alpha(0) is 0, so the closed handle gets a fully transparent background.
 				drawerHandle.setBackgroundColor(Color.alpha(0));
 				drawerHandle.setImageResource(R.drawable.timeline_handle);
 			}
 		});
         
 		// monthGroups must be built before the adapter takes it; later the handler sets children
 		// on these same entries, so notifyDataSetChanged is enough to show them.
 		buildMonthGroups(timeLineMonths);
 		monthsListView = (ExpandableListView)timelineDrawer.findViewById(R.id.timelineMonthsListView2);
 		monthsListView.setGroupIndicator(null);
 		
 		monthsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
 		monthsAdapter = new TimelineAdapter(context, monthGroups);
 		monthsListView.setAdapter(monthsAdapter);
 		
 		monthsListView.setOnGroupExpandListener(new OnGroupExpandListener() {
 			// Starts at -1; expanding group 2 after group 0 collapses 0, so at most one year stays
 			// open.
 			int lastExpandedGroup = -1;
 			
 			@Override
 			public void onGroupExpand(int groupPosition) {
 				// Both selections are reset, then the group alone is marked, which clears any
 				// month highlighted earlier.
 				monthsAdapter.selectedChild = -1;
 				monthsAdapter.selectedGroup = -1;
 				monthsAdapter.selectedGroup = groupPosition;
 				monthsListView.setItemChecked(groupPosition, true);
 				 
 				 if (groupPosition!= lastExpandedGroup)
 				 {
 				    monthsListView.collapseGroup(lastExpandedGroup);
 				 }                 
 				 lastExpandedGroup = groupPosition;
 				   
 				// A non-empty monthName marks a month entry; a null or empty name marks a year
 				// header.
 				if (monthGroups.get(groupPosition).header.monthName != null && !monthGroups.get(groupPosition).header.monthName.equalsIgnoreCase("")) {
 					
 					String year = monthGroups.get(groupPosition).header.year;
 					String month = monthGroups.get(groupPosition).header.monthName;
 					
 					// formatMonthDate also clears the current adapter before loadSubjectMessages
 					// replaces it.
 					String query = formatMonthDate(month, year);

 			    	loadSubjectMessages(query);
 					
 				} else {
 					
 					String year = monthGroups.get(groupPosition).header.year;
 					
 					// Null children means the year was never fetched. An empty response leaves it
 					// null, so the year is requested again on the next expand.
 					if (monthGroups.get(groupPosition).children == null) {
 						// The metadata URL is built from the logged-in user, this subject and the
 						// expanded year; its response arrives in onRequestFinished.
 						String url = TibbrUtils.buildFullUrl(ApiUrls.buildTimelineMetadataUrl(AppSettings.getLoggedInUserId(), subjectId, year));
 						GetRequestTask gr = new GetRequestTask(context, UISubjectWallTabletScreenNew.this);
 		 				gr.secureRequest = false;
 						gr.execute(url, "SubjectTimeLimeMetaData");
 					}
 					
 					selectedGroup = groupPosition;
 				}
 				 
 			}
 		});
 		
 		monthsListView.setOnChildClickListener(new OnChildClickListener() {
 			
 			@Override
 			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

 				// The child's packed position is turned into a flat list position so the
 				// single-choice list checks the clicked month.
 				parent.setItemChecked(parent.getFlatListPosition( ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
 				
 				monthsAdapter.selectedChild = -1;
 				monthsAdapter.selectedGroup = -1;
 				monthsAdapter.selectedChild = childPosition;
 				monthsAdapter.selectedGroup = groupPosition;
 				
 				// Redraws the drawer so the adapter's new selection is highlighted.
 				monthsAdapter.notifyDataSetChanged();

 				// These children exist only after uiHandler attached the months fetched for this
 				// year.
 				ArrayList<DateRange> months = monthGroups.get(groupPosition).children;
 				
 				String month = months.get(childPosition).monthName;
 				String year = months.get(childPosition).year;
 				String query = formatMonthDate(month, year);
 				
 				// Open wall
 		    	loadSubjectMessages(query);
 		    	
 				// Returning true marks the click as handled.
 				return true;
 			}
 		});

		// Setup Receivers
		IntentFilter myWallfilter = new IntentFilter();
		// Every receiver registered here uses the app broadcast permission and is unregistered in
		// onDestroy.
		myWallfilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		context.registerReceiver(wallReceiver,myWallfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter addMessageFilter = new IntentFilter();
		addMessageFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addPostReceiver, addMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter sharePostFilter = new IntentFilter();
		sharePostFilter
				.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(sharePostReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		getActivity().registerReceiver(logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter deleteMessageFilter = new IntentFilter();
		deleteMessageFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		getActivity().registerReceiver(deleteMessageReceiver,deleteMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		// The result of the check arrives in onNetworkChecked, which loads the first page or shows
		// the offline message.
		dataLoader = new NetworkCheckTask(this, context);
		dataLoader.execute(new Object[0]);
	}

	TimelineAdapter monthsAdapter;
	
	public final int sslAlertMsg = 35; 

	/**
	 * Registers the SSL alert receiver and shows the certificate alert.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter sslAlertFilter = new IntentFilter();
		sslAlertFilter.addAction("com.tibco.tibbr.android.SSLALERT");
		// Registered here and unregistered in onPause, so SSL alerts are handled only while the
		// screen is resumed.
		getActivity().registerReceiver(sslAlertReceiver, sslAlertFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		// The certificate dialog is shown each time the screen resumes.
		CertificateErrorDialog dialog = new CertificateErrorDialog(context);
		dialog.show();
	}

	
	/**
	 * For mon "Mar", parsing gives Calendar.MONTH 2, plus one is 3. Set as the zero-based month
	 * that is April, day 1, and minus one day gives "yyyy-03-31". For "Dec", month 12 rolls to
	 * January of the next year, and the result is December 31.
	 */
	public String formatMonthDate(String mon, String yr) {
		
		Date date = null;
		 try {
			date = new SimpleDateFormat("MMM", Locale.ENGLISH).parse(mon);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		  Calendar cal = Calendar.getInstance();
		  cal.setTime(date);
		  int month = cal.get(Calendar.MONTH) + 1;

		  // Clears the grid as a side effect, even though this method only formats a date.
		  messageAdapter.clear();
		  Calendar mydate = Calendar.getInstance();
		  // clear() resets every field, so the day is 1 and the time is midnight before the month
		  // and year are set.
		  mydate.clear(); //need to clear out the default time
		  mydate.set(Calendar.MONTH, month);
		  mydate.set(Calendar.YEAR, Integer.parseInt(yr));
		  mydate.add(Calendar.DATE, -1);
		  Date lastDayOfMonth = mydate.getTime();
		  String m = new SimpleDateFormat("yyyy-MM-dd").format(lastDayOfMonth); 
		  return m;
	}
	
	/**
	 * Pause the current screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(sslAlertReceiver);
	}

	/**
	 * Destroy the current screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// AQuery's file cache is cleaned only when this activity is the root of its task.
		if (getActivity().isTaskRoot()) {
			com.androidquery.util.AQUtility.cleanCacheAsync(getActivity());
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// so this call is wrapped.
		try {
			getActivity().unregisterReceiver(notificationReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These receivers were registered in onActivityCreated; onDestroy must follow it or these
		// calls throw.
		context.unregisterReceiver(wallReceiver);
		context.unregisterReceiver(addPostReceiver);
		context.unregisterReceiver(sharePostReceiver);
		getActivity().unregisterReceiver(deleteMessageReceiver);
		
		try{
	 	   getActivity().unregisterReceiver(logoutReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This is receiver to refresh the list when a broadcast is received from the wall.
	 */
	private BroadcastReceiver wallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

				Message message = new Message();
				message.what = 34;

				uiHandler.sendMessage(message);
		}
	};
	
	
	/**
	 * Swaps in a new adapter built with the month query, so the grid shows that month's messages,
	 * then loads its first page. The scroll listener and item margin are set again for the rebound
	 * grid.
	 */
	public void loadSubjectMessages(String query) {
		
		messageAdapter.clear();
       
		ArrayList<Message2> mList = new ArrayList<Message2>();
    	
		messageAdapter = new MessageListAdapter(context, mList, subjectId, this, query); 
		messageAdapter.sourceTag = "SUBJECTWALLSCREEN";
		
        gridView.setAdapter(messageAdapter);
        messageAdapter.loadMessages(false);       

        NetworkState.isConnected = true;

        gridView.setScrollbarFadingEnabled(true);
        gridView.setOnScrollListener(scrollListener);

        int margin = getResources().getDimensionPixelSize(R.dimen.margin);
        gridView.setItemMargin(margin);
	}

    @Override
    public ViewSwitcher getFooterSwitcher() {
        return null;
    }

    @Override
    public Button getSeeMoreButton() {
        return null;
    }

    @Override
    public boolean isRefreshing() {
        return refreshPending;
    }

    @Override
    public void clearRefreshing() {
        refreshPending = false;
    }

    @Override
    public void setBusy(boolean busy) {
        // Shows the paging spinner on top of the grid or hides it, and records the state in
        // seeMoreShown, which the scroll listener reads.
        if(busy) {
            seeMoreProgress.setVisibility(View.VISIBLE);
            seeMoreProgress.bringToFront();
        }
        else {
            seeMoreProgress.setVisibility(View.GONE);
        }
        seeMoreShown = busy;
    }

	boolean seeMoreShown = false;
	
	@Override
	public void bindView(final int position, View view) {
		
		// Each bound item slides in, then the tablet post screen is opened for this position with
		// the subject's names and the scope from layoutConfig.dataStore.
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
		view.startAnimation(slideUp);
		view.setClickable(true);
		view.setFocusable(true);
		
		TibbrUtils.openTabletMessagePost(context, position, subjectKey, messageType, layoutConfig.dataStore.scope, "s", false);
		
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		Message message = new Message();
		
		// The month list is rebuilt for every response. It is handed to the year it belongs to in
		// handleMessage, which reads it through monthsLoadedMsg.
		pendingMonths = new ArrayList<DateRange>();
		
		// A null body sends no message, so the drawer is left unchanged.
		JSONObject tlm = (JSONObject)request.getResponse().getBody();
		
		if(tlm != null){
			try {
				JSONArray jArray;
				jArray = tlm.getJSONArray("months");
				
				for (int i = 0; i < jArray.length(); i ++) {
					
					JSONObject arrayData = (JSONObject) jArray.get(i);
					// A null field becomes "", and Integer.parseInt("") throws, which ends the
					// loop in the catch; months parsed before it are still sent. A month of "3"
					// becomes formatMonth(2).
					String month = (arrayData.isNull("month")) ? "" : arrayData.getString("month");
					String year = (arrayData.isNull("year")) ? "" : arrayData.getString("year");
					
					String mName = DateRange.formatMonth(Integer.parseInt(month) - 1);
					
					DateRange range = new DateRange(mName, year);
					pendingMonths.add(range);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("for loop error", "json array");
			}
			
			message.what = this.monthsLoadedMsg;
			message.obj = pendingMonths;
			// The year group is found here, from the first parsed month, and passed in arg1.
			message.arg1 = yearGroupFor(pendingMonths);
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Finds the year header (empty monthName) whose year matches the first month's year. Months
	 * for the year at index 3 give 3; an empty list or no matching header gives -1.
	 */
	private int yearGroupFor(ArrayList<DateRange> months) {
		if (months.isEmpty()) {
			return -1;
		}
		String year = months.get(0).year;
		for (int i = 0; i < monthGroups.size(); i++) {
			String name = monthGroups.get(i).header.monthName;
			if ((name == null || name.equalsIgnoreCase("")) && year.equals(monthGroups.get(i).header.year)) {
				return i;
			}
		}
		return -1;
	}
	
	  private Handler uiHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	if (msg.what == 34) {
	        		// Code 34 comes from wallReceiver; the timer redraws the grid about 1.5
	        		// seconds later.
	        		new RefreshTimer().start();
	        	} else if (msg.what == monthsLoadedMsg) {
	        		// The fetched months attach to the year group they were requested for. pendingMonths
	        		// is cleared because each request builds a fresh list.
	        		if (msg.arg1 >= 0) {
	        			monthGroups.get(msg.arg1).children = (ArrayList<DateRange>) msg.obj;
	        		}
	        		pendingMonths = null;
	        		monthsAdapter.notifyDataSetChanged();
	        	} else if(msg.what == messageModelMsg){
	        		// setAt with index 0 places the new post first in the grid.
	        		messageAdapter.setAt(msg.obj, 0);
	        		messageAdapter.notifyDataSetChanged();
	        	} else if (msg.what == modelAddedMsg) {
	        		messageAdapter.setAt(msg.obj, 0);
	        		messageAdapter.notifyDataSetChanged();
        		}else if(msg.what == sslAlertMsg){
	        		CertificateErrorDialog dialog = new CertificateErrorDialog(context);
	        		dialog.show();
	        	}else if(msg.what == 40 && lastMessageModel !=null &&  messageAdapter != null){
	        		messageAdapter.remove(lastMessageModel);
	        		messageAdapter.notifyDataSetChanged();
	        	}
	        }
	    };
	    
	    
	    private final class RefreshTimer extends CountDownTimer {
		
			public RefreshTimer() {
				// Runs 1500 ms with 1000 ms ticks; only onFinish does any work.
				super(1500, 1000);
			}
	
			@Override
			public void onFinish() {
				try {
					// Any exception from the redraw is printed and dropped.
					messageAdapter.notifyDataSetChanged();
				} catch (Exception de) {
				
					de.printStackTrace();
				}
			}
	
			@Override
			public void onTick(long millisUntilFinished) {
	
			}
		}
	
	    public Message2 lastMessageModel;
		protected int modelAddedMsg = 2;

		@Override
		public void onItemAction(final View view, final Message2 messageModel,
				final MessageListAdapter adapter, final TextCallback callback) {
			// Any item already flipped is closed first, so at most one item shows its actions.
			onDismiss();

			if (wallShown) {
				backView = view;
				contentFlipper = (CustomViewFlipper) backView.findViewById(R.id.tibViewFlipper);

				RelativeLayout backActionView = (RelativeLayout) backView.findViewById(R.id.backActionView);
				// The back side is emptied so repeated opens don't stack action views.
				backActionView.removeAllViews();

				int itemHeight = AdjustableViews.itemHeight;
				int customWidth = view.getHeight();

				AdjustableViews rv = new AdjustableViews(context, messageModel,
						adapter, callback, this, null);

				backActionView.addView(rv);

				contentFlipper.setInAnimation(context, R.anim.left_in);
				contentFlipper.setOutAnimation(context, R.anim.hold);
				// Flips the item to its back side, sliding the actions in from the left while the
				// front holds.
				contentFlipper.showNext();

				wallShown = false;
			}
		}

		@Override
		public void onRequestFailed(Object error, IURLRequest request) {
		}
		@Override
		public void onDismiss() {

			// Acts only when an item is flipped; otherwise a call is a no-op, as on each scroll
			// state change.
			if (!wallShown && backView != null) {
				contentFlipper.setInAnimation(context, R.anim.hold);
				contentFlipper.setOutAnimation(context, R.anim.right_out);
				contentFlipper.showPrevious();
				wallShown = true;
			}
		}

	    
	    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {								
				// The count button is shown only when the icon is visible and the count is above
				// 0; the text is updated either way, and a missing extra gives 0.
				if (notificationIcon.getVisibility() == View.VISIBLE && intent.getIntExtra("nCount", 0) > 0) {
					notificationCountButton.setVisibility(View.VISIBLE);
				}
				
				notificationCount = intent.getIntExtra("nCount", 0);
				notificationCountButton.setText("" + notificationCount);
			}
		};
	    
		@Override
		public void onNetworkChecked(Object connected) {
			// On NETOK the adapter is bound and the first page loads; otherwise the grid is hidden
			// and the custom message container shown in its place.
			if (connected.equals(NetworkCheckTask.ConnectionState.NETOK)) {
				NetworkState.isConnected = true;
				this.gridView.setAdapter(this.messageAdapter);
				this.messageAdapter.loadMessages(false);				
			} else {
				NetworkState.isConnected = false;
				
				this.gridView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}	   

    /** The layout holder's flag is the same flag as the list delegate's isRefreshing. */
    @Override
    public final boolean isEmpty() {
        return isRefreshing();
    }
}

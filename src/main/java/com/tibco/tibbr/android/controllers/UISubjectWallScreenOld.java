/*
 * Shows one subject's message wall as a list activity: a header with subject counts, a paged
 * message list with a see-more/loading footer, two sliding action drawers and an arc menu sized by
 * orientation and screen density. onCreate builds the views, registers the broadcast receivers and
 * starts a network check last. onNetworkChecked then either loads live header and messages or
 * falls back to JSON cached on disk. Receivers and request callbacks post what-codes to
 * messageHandler, which applies refreshes, inserts, count updates, arc menu relayouts and the
 * certificate dialog. Fields such as selectedMessage, loadingMore and shareType carry state from
 * one callback to the next.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.SubjectHeaderController;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Handles the viewing of a subject's messages
 * 
 */
public class UISubjectWallScreenOld extends ListActivity implements GestureOverlayView.OnGesturePerformedListener,
ExtendedListView.OnPositionChangedListener, ViewBinder, IActions, IListDelegate, INetChecker, IRequestDelegate {
	/**
	 * Set to this activity in the constructor and used wherever a Context is needed, including
	 * inside the anonymous listeners and receivers.
	 */
	Context a = null;
	/**
	 * Returned by isRefreshing; set true before a full reload (pull refresh, refreshCode) and
	 * false before a next-page load or by clearRefreshing.
	 */
	boolean loadingMore = false;
	/**
	 * What-codes for messageHandler: each receiver or callback posts one of these, and
	 * handleMessage branches on it.
	 */
	private int addMessageCode = 4;
	private int refreshCode = 5;
	private int countsCode = 6;
	protected int shareMessageCode = 2;
	public final int errorDialogCode = 35;
	/**
	 * Same value as the literal 111 that the refresh and scroll listeners post to relayout the arc
	 * menu.
	 */
	public final int layoutRefreshCode = 111;
	ExtendedListView messageListView;
	private GestureLibrary gestureLibrary;
	private TibbrUtils screenUtilsHelper;
	private NetworkCheckTask networkCheckTask;
	private View headerView;
	private TextView subscriptionCountView;
	private TextView followingCountView;
	private TextView followersCountView;
	
	// holder for pending message reply models used in embedded reply screen
	public static HashMap pendingReplyModels = new HashMap();
	
	/** API version string, shortened to three characters before it is parsed */
	private String versionString;
	/**
	 * Parsed from versionString in onCreate; handleMessage compares it with 4.1 to choose which
	 * count fills the middle header field.
	 */
	private Float osVersionNumber;

	private GestureOverlayView gestureOverlay;
	private SpecialMenu arcMenu; 
	private int menuWidth;
    private Animation slideInAnimation;
    /**
     * At most one timer is pending: bindView cancels the previous one before starting a new one,
     * and onDestroy cancels any left.
     */
    private WallDelayTimer wallDelayTimer;
    
	public RelativeLayout loadingViewContainer;

	public SlidingDrawer messageActionDrawer;
	public SlidingDrawer subjectActionDrawer ;
	private Button seeMoreButton;
	private MessageDataSource messageAdapter;
	private EmptyListHelper screenUtils;
	private Subject2 subjectModel;
	private int subjectId;
	/**
	 * Built in onCreate and replaced by a fresh controller on every pull refresh that finds a
	 * network.
	 */
	private SubjectHeaderController headerController;
	private String subjectName, subjectDescription;
	private String subjectUrlName;
	private View loadingView;
	private ViewSwitcher footerSwitcher;
	private ImageView menuButton;
	private TextView screenTitleView;
	private RelativeLayout customMessageContainer;
	private RelativeLayout loadingContainer;
	public TextView loadingText;
	public Button consumeClickButton;
	FrameLayout arcMenuContainer;
	public Button inviteButton;
	public Button cancelButton;
	Message2 selectedMessage;
	/**
	 * Lets the anonymous listeners reach this activity's fields without qualifying the outer
	 * class.
	 */
	final UISubjectWallScreenOld self= this;
	/**
	 * Set by bindView from the chosen arc menu value and read when WallDelayTimer finishes.
	 */
	private int shareType = 3;

	/**
	 * Field initialisers run before this body, so the receivers and listeners created there
	 * capture a only through this, and read it when they run.
	 */
	public UISubjectWallScreenOld() {
		a = this;
		screenUtilsHelper = new TibbrUtils(a);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Handle result data when user comes back from reply screen
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				//Update the reply count of the selected message
				int replyCount = data.getIntExtra("replyCount", -1);

				if (selectedMessage != null && selectedMessage != null) {
					if (replyCount >0) {
						selectedMessage.repliesCount = replyCount;
						messageAdapter.notifyDataSetChanged();
					}
				}

			}
		}
	}


	/**
	 * Sets up the arc menu button items
	 */

	private void setupArcMenuItems() {
		// Builds five items, each with the same label and camera drawable; the list is handed to
		// SpecialMenu below.
		ArrayList<ListItem> list = new ArrayList<ListItem>();

		ListItem object0 = new ListItem();
		object0.label = "a";
		object0.value = R.drawable.ic_tablet_arc_camera;
		list.add(object0);
		
		ListItem object2 = new ListItem();
		object2.label = "a";
		object2.value = R.drawable.ic_tablet_arc_camera;
		list.add(object2);

		ListItem object3 = new ListItem();
		object3.label = "a";
		object3.value = R.drawable.ic_tablet_arc_camera;
		list.add(object3);

		ListItem object4 = new ListItem();
		object4.label = "a";
		object4.value = R.drawable.ic_tablet_arc_camera;
		list.add(object4);
		
		ListItem object5 = new ListItem();
		object5.label = "a";
		object5.value = R.drawable.ic_tablet_arc_camera;
		list.add(object5);


		//Hide the button that consumes clicks for the arc menu
		consumeClickButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		// The button stays hidden but is still re-added below as the first child of the container,
		// 150 by 150 dp, beneath the menu.
		consumeClickButton.setVisibility(View.GONE);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenUtilsHelper.dpToPx(150), screenUtilsHelper.dpToPx(150));
		arcMenu = new SpecialMenu(this, list);
		// Registers this activity, a ViewBinder, as the menu's callback.
		arcMenu.setspecialmenuCallBack(this);
		arcMenuContainer.bringToFront();
		// The menu view wraps its width, is 210 dp tall and sits 5 dp from the top.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , screenUtilsHelper.dpToPx(210));
		params.setMargins(0, screenUtilsHelper.dpToPx(5), 0, 0);

		// Clearing first means repeated calls from rotation, refresh, scroll or item clicks
		// replace the old menu instead of stacking another.
		if (arcMenuContainer.getChildCount() > 0) {
			arcMenuContainer.removeAllViews();
		}

		// Finally add the button back
		arcMenuContainer.addView(consumeClickButton, layoutParams);
		arcMenuContainer.addView(arcMenu, params);
	}

/**
	 * Brings appropriate layer to the front depending on the orientation of the device
	 */
	private void bringLayersToFront() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Portrait raises the title bar; landscape raises both drawers, the message drawer last so
		// it ends on top.
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:

			//Bring title bar to front
			View titleBar = findViewById(R.id.titleBar);
			LinearLayout linearLayoutTitleBar = (LinearLayout) titleBar;
			linearLayoutTitleBar.bringToFront();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:

			// Bring sliding drawer to front
			subjectActionDrawer.bringToFront();
			messageActionDrawer.bringToFront();
			break;
		}
	}

	/**
	 * Sizes the arc menu for the current orientation and screen density, then rebuilds it
	 */
	public final void layoutArcMenu() {
		//Calculate the screen width,height and density
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Density at least 1.6 scales the converted width by 0.43, density above 1 up to 1.5
			// by 0.75, and density 1 or less only for the widths listed below. A density strictly
			// between 1.5 and 1.6 matches no branch, so the menu is not rebuilt.
			if(((double)(getResources().getDisplayMetrics().density)) >= 1.6){
				menuWidth = metrics.widthPixels;
				menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.43);
				setupArcMenuItems();	
			}else if(((double)(getResources().getDisplayMetrics().density)) > 1 && ((double)(getResources().getDisplayMetrics().density)) <= 1.5){
				menuWidth = metrics.widthPixels;
				menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.75);
				setupArcMenuItems();
			}else if(((double)(getResources().getDisplayMetrics().density)) <= 1){
				menuWidth = metrics.widthPixels;
				// Only 800 and 600 pixel widths are scaled; any other width keeps the raw pixel
				// width, and the menu is still rebuilt.
				switch(metrics.widthPixels){
				case 800:
					menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.88);
					break;
				case 600:
					menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.98);
					break;
				default:
					break;
				}

				setupArcMenuItems();
			}

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// Landscape uses smaller factors than portrait for the same density bands: 0.27 and
			// 0.54.
			if(((double)(getResources().getDisplayMetrics().density)) >= 1.6){
				menuWidth = metrics.widthPixels;
				menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.27);
				setupArcMenuItems();
				
			}else if(((double)(getResources().getDisplayMetrics().density)) > 1 && ((double)(getResources().getDisplayMetrics().density)) <= 1.5){
				menuWidth = metrics.widthPixels;
				menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.54);
				setupArcMenuItems();
			}else if(((double)(getResources().getDisplayMetrics().density)) <= 1){
				menuWidth = metrics.widthPixels;
				switch(metrics.widthPixels){
				// At density 1 or less only 1280 and 1024 pixel widths are scaled; other widths
				// keep the raw width.
				case 1280:
					menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.545);
					break;
				case 1024:
					menuWidth = (int)(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.68);
					break;
				default:
					break;
				}

				setupArcMenuItems();
			}

			break;
		}
	}
	@Override
	public void bindView(int value, View view){
		// Records the arc menu choice, closes any open drawer, slides the view in, then restarts
		// the delay timer. A second choice within 300 ms cancels the first timer, so only the last
		// choice opens the post screen.
		shareType = value;
		if (messageActionDrawer.isOpened()) {
			messageActionDrawer.animateClose();
		}
		if (subjectActionDrawer.isOpened()) {
			subjectActionDrawer.animateClose();
		}
		
		// Apply slide in animation to view
		slideInAnimation = AnimationUtils.loadAnimation(a, R.anim.slide_in_up);
		view.startAnimation(slideInAnimation);
		view.setClickable(true);
		view.setFocusable(true);

		if (wallDelayTimer != null) {
			wallDelayTimer.cancel();
		}
		wallDelayTimer = new WallDelayTimer();
		wallDelayTimer.start();
	}

	/**
	 * Opens the message post screen once the arc menu animation has had time to run
	 */
	public final class WallDelayTimer extends CountDownTimer 
	{

		public WallDelayTimer() {
			// Total and tick interval are both 300 ms, so onTick has nothing to do and onFinish
			// fires once.
			super(300, 300);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			// Opens the post screen with the last chosen shareType and the current subject names.
			TibbrUtils.openMessagePost(a, shareType, subjectUrlName, subjectDescription, subjectName, "s", false);
		}

	}

	/**
	 * Called when the list position changes; updates the scroller item
	 * 
	 * @param view
	 * @param position
	 * @param arg2
	 */

	@Override
	public void onPositionChanged(ExtendedListView view, int position, View arg2) {
		screenUtilsHelper.updateScrollerItem(view, position, arg2);
	}

	@Override
	public void onNetworkChecked(Object result) {
		// On NETOK the global state is marked connected, and header and first page are loaded;
		// false asks for a fresh first page rather than more.
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)){
			NetworkState.isConnected = true;
			headerController.loadHeaders(false);
			setListAdapter(messageAdapter);
			messageAdapter.loadMessages(false);
		} else {
			NetworkState.isConnected = false;
			//no connection. try to load the cached results
			ArrayList<JSONObject> responseArray = screenUtilsHelper.listCachedResponses(AppConstants.cacheDirectory + "/.subject/." + subjectId + "/.messages");
			JSONObject responeBanner = TibbrUtils.readCachedResponse(AppConstants.cacheDirectory + "/.subject/." + subjectId + "/.wallbanner");
			if(responseArray != null && responeBanner != null){
				Subject2 newModel = new Subject2(responeBanner);
				headerController.subject = newModel;
				headerController.setupHeader();
				messageListView.setAdapter(messageAdapter);
				// Messages are added in the reverse of the order listCachedResponses returns them.
				for(int i=responseArray.size()-1; i>=0; i--){
					Message2 newMessage = new Message2(responseArray.get(i), a);
					messageAdapter.add(newMessage);
				}
			} else {
				messageListView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
			
		}
	}

	/**
	 * Finishes the activity unless the loading container is showing
	 */
	@Override
	public void onBackPressed(){
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			finish();
		}	
	}

	/**
	 * For handling orientation changes without resetting screens
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation decides which layers bringLayersToFront raises, so this runs on each change.
		bringLayersToFront();
		if (arcMenuContainer.getVisibility() == View.VISIBLE) {
			layoutArcMenu();
		}
	}

	/**
	 * Sets up the initial screen and view for a subject
	 * 
	 * @param Bundle
	 *            state
	 */

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		


		LayoutInflater inflater;

		// The inflated list layout is wrapped in a gesture overlay with transparent strokes, so
		// swipes anywhere are caught without drawing anything.
		gestureOverlay = new GestureOverlayView(this);
		inflater = getLayoutInflater();
		View child = inflater.inflate(R.layout.view_list_messages, null);
		gestureOverlay.addView(child);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish only asks for the activity to close; the rest of onCreate still runs.
		if (!gestureLibrary.load()) {
			finish();
		}

		setContentView(gestureOverlay);
		//get the version string
		versionString = AppSettings.getApiVersion();
		//if the version string length is too long, shorten it
		if(versionString.length() > 3){
			versionString = versionString.substring(0,3);
		}
		osVersionNumber = Float.valueOf(versionString);//convert from string to number
		if(getIntent().getData() != null){
			String tmpSubjectURLPlusIDString = getIntent().getData().toString();
			// The fixed subject prefix is 40 characters, so +40 skips it. For data ending in
			// Subject/42/my-topic, the id is "42" (up to the last slash) and the url name is
			// "my-topic"; parseInt throws if the id part is not an integer.
			String tmpSubject_ID = tmpSubjectURLPlusIDString.substring(tmpSubjectURLPlusIDString.indexOf("com.tibco.tibbr.android://tibbr/Subject/") + 40, tmpSubjectURLPlusIDString.lastIndexOf("/"));
			subjectUrlName = tmpSubjectURLPlusIDString.substring(tmpSubjectURLPlusIDString.lastIndexOf("/") + 1, tmpSubjectURLPlusIDString.length());
			subjectId = Integer.parseInt(tmpSubject_ID);
		}
		
		screenUtils = new EmptyListHelper(a);

		arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);
		// The arc menu container starts hidden; every relayout elsewhere is gated on it being
		// visible.
		arcMenuContainer.setVisibility(View.GONE);

		final ImageView menuBack = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBack.setVisibility(View.VISIBLE);

		menuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		menuButton = (ImageView) findViewById(R.id.menu);
		menuButton.setVisibility(View.GONE);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		loadingViewContainer = (RelativeLayout) findViewById(R.id.loading_view_container);
		// The layout's list must be an ExtendedListView or this cast fails.
		messageListView = (ExtendedListView) getListView();
		messageActionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);
		subjectActionDrawer = (SlidingDrawer) findViewById(R.id.subjectActionSlidingDrawer);

		// Must follow the drawer lookups, since landscape raises both drawers.
		bringLayersToFront();

		//Calculate the screen width,height and density
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float density = getResources().getDisplayMetrics().density;

		int height = metrics.heightPixels;
		int widthPixels = metrics.widthPixels;
		menuWidth = metrics.widthPixels;

		// Needs arcMenuContainer and consumeClickButton's layout, so it runs after they are looked
		// up.
		layoutArcMenu();

		inviteButton = (Button) findViewById(R.id.inviteButtom);
		cancelButton = (Button) findViewById(R.id.cancelSubjectActionButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subjectActionDrawer.animateClose();
			}
		});


		// Opening either drawer closes the other, so at most one stays open; each is clickable
		// only while open.
		messageActionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				messageActionDrawer.setClickable(true);
				if (subjectActionDrawer.isOpened()) {
					subjectActionDrawer.animateClose();
				}
			}
		});

		subjectActionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				subjectActionDrawer.setClickable(true);
				if (messageActionDrawer.isOpened()) {
					messageActionDrawer.animateClose();
				}
			}
		});
		messageActionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				messageActionDrawer.setClickable(false);
			}
		});

		subjectActionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				subjectActionDrawer.setClickable(false);
			}
		});

		messageListView.setOnRefreshListener(new ExtendedListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull refresh first relayouts a visible arc menu. With no active network the
				// refresh indicator is ended at once; otherwise a new header controller reloads
				// the header and the first page.
				if (arcMenuContainer.getVisibility() == View.VISIBLE) {
					messageHandler.sendEmptyMessage(111);
				}

				ConnectivityManager connectMgr = (ConnectivityManager) self.a
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectMgr.getActiveNetworkInfo();

				if (info == null) {
					self.messageListView.onRefreshComplete();
				} else {
					headerController = new SubjectHeaderController(a, headerView,
							subjectActionDrawer, subjectId, self);
					headerController.loadHeaders(false);
					headerController.forwardDelegate = UISubjectWallScreenOld.this;
					setListAdapter(messageAdapter);
					self.loadingMore = true;
					messageAdapter.loadMessages(false);
				}
			}
		});
		messageListView.setOnItemClickListener(itemClickListener);
		// While the adapter is empty the loading view container stands in for the list.
		messageListView.setEmptyView(loadingViewContainer);
		subjectModel = new Subject2();
		
		// A subjectId extra overrides the id parsed from the intent data.
		if(getIntent().getExtras() != null && getIntent().getExtras().get("subjectId")!=null){
			subjectId = (Integer) getIntent().getExtras().get("subjectId");
		}
		subjectModel.displayName = subjectUrlName;
		subjectModel.id = subjectId;
		subjectModel.name = subjectDescription;

		ArrayList<Message2> emptyArray = new ArrayList<Message2>();

		messageAdapter = new MessageDataSource(a, R.layout.list_row_messages_new,emptyArray,-1,subjectId,-1,this);
		// Registers this activity as the adapter's request delegate.
		messageAdapter.requestDelegate = this;
		messageAdapter.setNotifyOnChange(true);
		screenTitleView = (TextView) findViewById(R.id.screen_title_textView);
		screenTitleView.setVisibility(View.GONE);

		//Handle see more when scrooling through messages
		seeMoreButton = (Button) View.inflate(this, R.layout.view_see_more, null);
		loadingView = View.inflate(this, R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// Header and footer are added as non-selectable before any adapter is set, which older
		// ListView versions require.
		messageListView.addFooterView(footerSwitcher, null, false);

		//Subject messages headers
		headerView = View.inflate(a, R.layout.view_header_for_subject_wall, null);
		subscriptionCountView = (TextView)headerView.findViewById(R.id.subscriptionCount);
		followingCountView = (TextView)headerView.findViewById(R.id.followingCount);
		followersCountView = (TextView)headerView.findViewById(R.id.followersCount);
		headerController = new SubjectHeaderController(a, headerView,
				subjectActionDrawer, subjectId, self);
		headerController.forwardDelegate = this;
		//Make sure upper part of screen cannot be clicked
		headerView.setOnClickListener(null);
		// Because of this header row, click positions include it; the list view's own adapter maps
		// them back to messages.
		messageListView.addHeaderView(headerView, null, false);

		//Handle position changes for arc menu
		messageListView.setOnPositionChangedListener(this);
		//Update footerSwitch view when scroll
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				//Check if scrolling
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					if (arcMenuContainer.getVisibility() == View.VISIBLE) {
						messageHandler.sendEmptyMessage(111);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Paging starts only past 15 rows, header and footer included. If lastSortId
				// equals the row count minus header and footer, the footer shows the
				// no-more-messages text and switches back from the loading view.
				if(totalItemCount > 15 && messageAdapter != null) {
					if(messageAdapter.lastSortId == totalItemCount - 2) {
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton.setText(getString(R.string.no_more_messages_text));
						if (footerSwitcher.getCurrentView() == loadingView) {
							footerSwitcher.showPrevious();
						}
					}
					else if((messageListView.getLastVisiblePosition() + 1 == totalItemCount) && 
						(messageListView.getLastVisiblePosition() + 2 != messageAdapter.lastSortId) && footerSwitcher.getCurrentView() != loadingView){
						loadingMore = false;
						messageAdapter.loadMessages(true); // load more only when near last item
					}
				}
			}
		});

		/** handle broadcasted refresh messages */
		IntentFilter filter = new IntentFilter();
		// Each receiver here is registered through registerAppReceiver and unregistered in
		// onDestroy; sslAlertReceiver is paired across onResume and onPause instead.
		filter.addAction("refreshmywall");
		registerAppReceiver(refreshReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("refreshmywallaftermessagedelete");
		registerAppReceiver(deleteReceiver, filter2);
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("com.tibco.tibbr.android.addPostMessageModel");
		registerAppReceiver(addPostReceiver, filter3);

		/** handle broadcasted share messages */
		IntentFilter sharefilter = new IntentFilter();
		sharefilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		registerAppReceiver(sharePostReceiver,sharefilter);
		
		IntentFilter logoutfilter = new IntentFilter();
		logoutfilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerAppReceiver(logoutReceiver, logoutfilter);
		
		// Started last because onNetworkChecked uses the adapter, header controller and list,
		// which must already exist.
		networkCheckTask = new NetworkCheckTask(this, a);
		networkCheckTask.execute(new Object[0]);
	}

	/**
	 * Registers a receiver for broadcasts sent from within this application only
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the flag restricts the receiver to broadcasts from this app. Older
		// versions have no flag and require the app's signature permission of the sender.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			a.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			a.registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
	}
	
	/**
	 * Adds a shared message to the top of the message list
	 */
	private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {

		private Message2 sharedMessage;

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message msg= new Message();
			msg.what = shareMessageCode;
			// A missing messageId extra gives 0; the message is fetched from
			// MessagePostTask.messageCache and posted so the insert runs in messageHandler.
			int messageID = arg1.getIntExtra("messageId", 0);
			sharedMessage = (Message2) MessagePostTask.messageCache.get(messageID);
			msg.obj = sharedMessage;
			messageHandler.sendMessage(msg);
		}

	};

	/**
	 * Dismisses activity when user logs out
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			finish();
		}

	};
	/**
	 * Shows the certificate error dialog when an SSL alert is broadcast
	 */
	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message msg= new Message();
			msg.what = errorDialogCode;
			// Carries no payload; the handler only needs the code.
			messageHandler.sendMessage(msg);//send the handler to show the certificate dialog
		}

	};

	/**
	 * Clicklistener for when 'see more' button is clicked
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Marks the load as a next page rather than a full reload.
			loadingMore = false;
			messageAdapter.loadMessages(true);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		/**
		 * Opens the reply screen for a message when it is clicked
		 * 
		 * @param AdapterView
		 *            <?> parent
		 * @param View
		 *            view
		 * @param Integer
		 *            position
		 * @param long
		 *            id
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list view's adapter wraps header and footer, so position counts the header row
			// and getItem maps it back; header and footer rows give null, which the check below
			// skips.
			selectedMessage = (Message2) messageListView.getAdapter().getItem(position);
			if(arcMenuContainer.getVisibility() == View.VISIBLE)
			{
				layoutArcMenu();	
			}
			if ( selectedMessage != null) {
			
				
				Intent screenIntent = new Intent(self.a, UIReplyScreen.class);
				
				Bundle bundle = new Bundle();
				// Cleared first, so this activity leaves only the tapped message, keyed by its id.
				pendingReplyModels.clear();
				pendingReplyModels.put(selectedMessage.id, selectedMessage);
				bundle.putInt("position", position);
				bundle.putBoolean("isOpenReplyContainer", false);
				// Uses request code 11, which onActivityResult matches to update the reply count.
				bundle.putInt("messageId", selectedMessage.id);
				bundle.putString("screen", "UISubjectWallScreen");
				screenIntent.putExtras(bundle);
				startActivityForResult(screenIntent, 11);
			}
		}
	};

	/**
	 * Reloads the message list when a refresh is broadcast
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message msg= new Message();
			msg.what=refreshCode;
			messageHandler.sendMessage(msg);

		}

	};

	/**
	 * Handles refresh, add, count update, share, arc menu layout and certificate error messages
	 */
	private Handler	messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// refreshCode reloads the first page; addMessageCode and shareMessageCode insert at
			// position 0, the top of the list.
			if (msg.what==refreshCode){
				loadingMore = true;
				setListAdapter(messageAdapter);
				messageAdapter.loadMessages(false);
			} else if (msg.what==addMessageCode){
				if (messageAdapter != null) {
					messageAdapter.insertItem(msg.obj, 0);
					messageAdapter.notifyDataSetChanged();
				}
				// After an insert into a non-empty list that is not loading, the empty view and
				// custom message container are hidden, the list shown, and the footer set to the
				// non-clickable no-more-messages text.
				if (!messageAdapter.isEmpty()
						&& footerSwitcher.getCurrentView() != loadingView) {
					messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
					messageAdapter.listDelegate.getSeeMoreButton().setVisibility(
							View.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton().setText(
							a.getString(R.string.no_more_messages_text));
					messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
				}
			} else if (msg.what == countsCode) {
				if (headerController.subject != null) {
					subscriptionCountView.setText("" + headerController.subject.linksCount);
					
					// Version 4.1 or later shows sharedResourcesCount; for example "4.0" shows
					// assetsCount instead.
					if(osVersionNumber >= Float.valueOf("4.1")){
						followingCountView.setText("" + headerController.subject.sharedResourcesCount);
					}
					else
					{
						followingCountView.setText("" + headerController.subject.assetsCount);
					}
					followersCountView.setText("" + headerController.subject.subscribersCount);
				}					
			} else if(msg.what == shareMessageCode) {
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == layoutRefreshCode){
				layoutArcMenu();
			} else if (msg.what == errorDialogCode){
				CertificateErrorDialog errorDialog = new CertificateErrorDialog(a);
				errorDialog.show(); //show the certificate certification dialog due to SSL exception
			}

		}
	};

	/** Refresh the message list when a delete request is sent */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Removes selectedMessage, the message last opened from the list.
			messageAdapter.remove(selectedMessage);
			messageListView.invalidate();

		}

	};

	/**
	 * Add a message to the top of the message list when it is sent
	 */
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message msg= new Message();
			msg.what = addMessageCode;
			// The messageModel extra is cast to Message2 and posted so the handler inserts it at
			// the top.
			msg.obj = (Message2) arg1.getExtras().get("messageModel");
			messageHandler.sendMessage(msg);

		}

	};

	/**
	 * Finishes the activity when a swipe gesture is recognized
	 * 
	 * @param GestureOverlayView
	 *            overlay
	 * @param Gesture
	 *            gesture
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		Iterator iterator;
		// Any prediction named "swipe", in any case, with a score above 1.0 finishes the activity;
		// several matches call finish more than once.
		for (iterator = gestureLibrary.recognize(gesture).iterator(); iterator
				.hasNext();) {
			Prediction prediction = (Prediction) iterator.next();

			if (prediction.score > 1.0D
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	/**
	 * Unregisters the receivers and frees memory when the activity is destroyed
	 */
	@Override
	public void onDestroy() {
		// AQUtility clears the AQuery cache in the background only when this activity is the root
		// of its task.
		if(isTaskRoot()){
			AQUtility.cleanCacheAsync(this);
		}
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(deleteReceiver);
		unregisterReceiver(addPostReceiver);
		a.unregisterReceiver(sharePostReceiver);
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; here that is caught and printed instead of ending onDestroy.
		try{
			unregisterReceiver(logoutReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Cancelling stops onFinish from opening the post screen after the activity is gone.
		if (wallDelayTimer != null) {
			wallDelayTimer.cancel();
		}
		System.runFinalization();
		System.gc();

		
		super.onDestroy();
	}

	/**
	 * Hides the loading container and stops listening for SSL alerts when paused
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}
		System.runFinalization();
		System.gc();
		// Paired with the registration in onResume, so the receiver is only active while the
		// activity is in the foreground.
		unregisterReceiver(sslAlertReceiver);	
	}

	@Override
	public void onRequestFailed(Object arg0, IURLRequest arg1) {
	}

	@Override
	public void onRequestFinished(IURLRequest arg0) {
		// Posts countsCode so the header count views are refilled from headerController.subject.
		Message countMsg = new Message();
		countMsg.what = countsCode;
		messageHandler.sendMessage(countMsg);
	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first

		// Handle update of message count and 'refresh' of messages after message is deleted
		if(getIntent().getExtras() != null){
			// Reads the extras of the intent that started this activity and removes the last
			// tapped message.
			if(getIntent().getExtras().getBoolean("isMessageDeleted")){
				messageAdapter.remove(selectedMessage);
				messageAdapter.setNotifyOnChange(true);
			}
		}

		if ( messageAdapter != null 
				&& !messageAdapter.self.isEmpty() ) {
			messageAdapter.notifyDataSetChanged();
		}
		
		if(arcMenuContainer != null 
				&& arcMenuContainer.getVisibility() == View.VISIBLE) {
			layoutArcMenu();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.SSLALERT");
		registerAppReceiver(sslAlertReceiver, filter);
		CertificateErrorDialog errorDialog = new CertificateErrorDialog(a);
		errorDialog.show();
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
		// True after a full reload was requested, false after a next-page request or
		// clearRefreshing.
		return loadingMore;
	}

	@Override
	public void clearRefreshing() {
		loadingMore = false;
	}

	
	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
}

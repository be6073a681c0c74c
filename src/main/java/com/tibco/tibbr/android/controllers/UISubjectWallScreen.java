/*
 * Shows the wall for one subject. onCreate takes the subject id and key from a deep link or an
 * intent extra, and sends users with no stored login id to the login screen. Otherwise it hands
 * the header view and action drawer to a SubjectHeaderController and starts a network check whose
 * result loads the headers. Arc-menu layout depends on orientation and screen density, and is
 * redone on configuration change and resume while the menu container is visible. A Handler runs UI
 * updates such as header counts, list inserts and the certificate dialog, and a menu selection
 * opens a post after a 300 ms timer.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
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
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.sync.SyncLauncher;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  This screen displays the subject post wall by using subject controllers.
 */

public class UISubjectWallScreen extends FragmentActivity implements ViewBinder,IActions,IListDelegate,INetChecker, IRequestDelegate, com.dafruits.android.library.widgets.ExtendedListView.OnPositionChangedListener{
	private final String TAG = UISubjectWallScreen.class.getSimpleName();
	/**
	 * Both context and activity point at this instance and are set in the constructor, so helpers
	 * built there can use them before onCreate runs.
	 */
	private Context context = null;
	private UISubjectWallScreen activity = null;

	public RelativeLayout loadingContainer;
	public TextView loadingTextView;

	private MessageDataSource subjectAdapter;

	private SpecialMenu specialMenu;

	private Subject2 subjectParams;

	public SlidingDrawer actionDrawer;
	private ImageView menuIcon;
	public Button cancelSubjectButton;

	public TextView screenTitleView;
	private int subjectId;
	public Button inviteButton;
	/**
	 * Started at the end of onCreate with this activity as its INetChecker; its result comes back
	 * in onNetworkChecked.
	 */
	private NetworkCheckTask subjectLoader;
	/**
	 * The first three characters of the API version string, parsed as a float: "4.12" becomes 4.1,
	 * and "4" stays 4.0. It is compared with 4.1 when choosing a header count and with 7.0 before
	 * starting sync.
	 */
	private Float osVersion;
	private String versionString;

	public static HashMap sessionValues = new HashMap();

	/**
	 * Built in onCreate; the announcement and post-list getters and the count update dereference
	 * it, so they need onCreate to have finished its set-up.
	 */
	public SubjectHeaderController wallController;


	private TextView subscriptionCountView;
	private TextView followingCountView;
	private TextView followersCountView;

	/**
	 * Hidden in onCreate; onConfigurationChanged and onResume redo the arc-menu layout only while
	 * it is visible.
	 */
	public FrameLayout arcMenuContainer;
	public Button arcMenuConsumeButton;

	private int wallWidth;

	private Animation slideInAnimation;

	/**
	 * Holds at most one pending delayed open; bindView cancels the old one before starting a new
	 * one, and onDestroy cancels any that remain.
	 */
	private DelayedActionTimer delayedActionTimer;

	private TibbrUtils dimensionHelper;

	public final int MSG_LAYOUT = 111;

	@SuppressWarnings("deprecation")
	private void addArcMenu() {  
		// Five entries, each labelled "a" and using the same camera drawable, are handed to
		// SpecialMenu, which has this activity registered as its callback.
		ArrayList<ListItem> appnav = new ArrayList<ListItem>();
		ListItem listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		appnav.add(listItem);

		listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		appnav.add(listItem);

		listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		appnav.add(listItem);

		listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		appnav.add(listItem);

		listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		appnav.add(listItem);

		// The consume button starts hidden and is sized 200 by 200 dp through the dp-to-px helper.
		arcMenuConsumeButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		arcMenuConsumeButton.setVisibility(View.GONE);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(dimensionHelper.dpToPx(200), dimensionHelper.dpToPx(200));

		specialMenu = new SpecialMenu(this,appnav);
		specialMenu.setspecialmenuCallBack(this);

		arcMenuContainer.bringToFront();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dimensionHelper.dpToPx(210));
		params.setMargins(0, dimensionHelper.dpToPx(5), 0, 0);
		
		// Clearing first detaches the button and menu from an earlier call, so the addView calls
		// below don't meet a view that already has a parent. It also keeps one menu instead of
		// stacking copies on each relayout.
		if(arcMenuContainer.getChildCount()>0) {
			arcMenuContainer.removeAllViews();
		}
		
		// The button is added before the menu, so the menu draws above it in the FrameLayout.
		arcMenuContainer.addView(arcMenuConsumeButton, buttonParams);
		arcMenuContainer.addView(specialMenu, params);
	}

	private void updateOrientationLayout(){

		final DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay(); 
		display.getMetrics(metrics);

		// Landscape raises the action drawer and portrait raises the title bar; any other
		// orientation leaves the z-order as it is.
		final int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			actionDrawer.bringToFront();
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			((LinearLayout) findViewById(R.id.titleBar)).bringToFront();
			break;
		default:
			break;
		}
	}

	// Handles messages that update the list, the counts and the layout
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == MSG_HIDE_LIST) {
				subjectAdapter.loadMessages(false);
			}  else if (msg.what == MSG_SET_ITEMS) {

				if(subjectAdapter!=null){
					subjectAdapter.insertItem(msg.obj, 0);	
					subjectAdapter.notifyDataSetChanged();
				}
			} else if(msg.what == MSG_UPDATE_COUNTS) {
				// Counts are written only once the controller has a subject loaded.
				if(wallController.subject!=null) {
					subscriptionCountView.setText(""+wallController.subject.linksCount);
					// The second counter depends on the API version: at 4.1 or above it shows
					// sharedResourcesCount, so 4.0 shows assetsCount instead.
					if(osVersion>=Float.valueOf("4.1")) {
						followingCountView.setText(""+wallController.subject.sharedResourcesCount);
					} else {
						followingCountView.setText(""+wallController.subject.assetsCount); 
					}
					followersCountView.setText(""+wallController.subject.subscribersCount);
				}
			} else if(msg.what == MSG_REFRESH_ITEMS) {
				subjectAdapter.insertItem(msg.obj, 0);	
				subjectAdapter.notifyDataSetChanged();
			} else if(msg.what == MSG_LAYOUT) {
				updateWallLayout();
			} else if (msg.what == MSG_SHOW_DIALOG) {
				CertificateErrorDialog certDialog = new CertificateErrorDialog(context);
				certDialog.show();
			}
		}
	};

	public String userName;

	/**
	 * Message codes compared with == in messageHandler; the values 2, 4, 5, 6, 35 and 111 must
	 * stay distinct or a message would take the wrong branch.
	 */
	private int MSG_SET_ITEMS = 4;
	private int MSG_HIDE_LIST = 5;
	private int MSG_UPDATE_COUNTS = 6;
	protected int MSG_REFRESH_ITEMS = 2;
	public final int MSG_SHOW_DIALOG = 35;

	/**
	 * bindView sets this before each timer starts, and the timer is created nowhere else, so the
	 * timer never reads the default 3.
	 */
	private int selectedPosition = 3;

	public String subjectKey;

	public String subjectType;

	public EmptyListHelper headerHelper;

	public UISubjectWallScreen() {
		super();
		context = this;
		activity = this;
		dimensionHelper = new TibbrUtils(context);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateOrientationLayout();
		// Orientation z-order is always redone, but the arc menu is rebuilt only while its
		// container is visible.
		if(arcMenuContainer.getVisibility()==View.VISIBLE)
			updateWallLayout();
	}

	/**
	 * Picks a width factor from orientation and density. Portrait uses 0.43 at density 1.6 or
	 * more, 0.75 above 1 up to 1.5, and at 1 or below 0.98 for 600 px or 0.88 for 800 px wide.
	 * Landscape uses 0.27, 0.54, and 0.68 for 1024 px or 0.545 for 1280 px. The pixel width goes
	 * through TibbrUtils.dipToPixels and is scaled by the factor, then the arc menu is rebuilt. A
	 * density above 1.5 and below 1.6 matches no band, so neither the width nor the menu changes.
	 */
	public final void updateWallLayout(){

		final DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay(); 
		display.getMetrics(metrics);

		final int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if(getResources().getDisplayMetrics().density>=1.6){
				wallWidth=metrics.widthPixels;
				wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.43).intValue();
				addArcMenu();
			}else if((getResources().getDisplayMetrics().density)>1 && 
					(getResources().getDisplayMetrics().density)<=1.5) {
				wallWidth=metrics.widthPixels;
				wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.75).intValue();
				addArcMenu();
			} else if((getResources().getDisplayMetrics().density)<=1) {
				wallWidth=metrics.widthPixels;
				// Widths other than 600 and 800 keep the raw pixel width, and the menu is still
				// rebuilt below.
				switch(metrics.widthPixels)
				{
				case 600:
					wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.98).intValue();
					break;
				case 800:
					wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.88).intValue();
					break;
				}
				addArcMenu();
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(getResources().getDisplayMetrics().density>=1.6){
				wallWidth=metrics.widthPixels;
				wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.27).intValue();
				addArcMenu();
			} else if((getResources().getDisplayMetrics().density)>1 && 
					(getResources().getDisplayMetrics().density)<=1.5) {
				wallWidth=metrics.widthPixels;
				wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.54).intValue();
				addArcMenu();
			} else if((getResources().getDisplayMetrics().density)<=1) {
				wallWidth=metrics.widthPixels;
				// Widths other than 1024 and 1280 keep the raw pixel width; every case rebuilds
				// the menu.
				switch(metrics.widthPixels)
				{
				case 1024:
					wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.68).intValue();
					addArcMenu();
					break;
				case 1280:
					wallWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), wallWidth)*0.545).intValue();
					addArcMenu();
					break;
				default:
					addArcMenu();
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the loading container.
	 */
	public final RelativeLayout getLoadingContainer() {
		return this.loadingContainer;
	}

	/**
	 * This screen does not back these IListDelegate members: the list, footer, see-more and
	 * custom-container getters return null, and the refresh state is always false.
	 */
	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}

	@Override
	public final Button getSeeMoreButton() {
		return null;
	}

	/**
	 * These getters reach through wallController, so they fail if called before onCreate creates
	 * it or after onCreate has redirected to login.
	 */
	public final UIAnnouncementScreenNew getAnnouncementScreen(){
		return wallController.announcementFragment;
	}

	public final SlidingDrawer getAnnouncementDrawer() {

		return wallController.announcementFragment.actionDrawer;
	}

	public final UIShowSubjectPostListNew2 getSubjectPostList(){
		return wallController.postListFragment;
	}

	public final SlidingDrawer getPostListDrawer() {

		return wallController.postListFragment.messageActionDrawer;
	}

	@Override
	public final boolean isRefreshing() {
		return false;
	}

	@Override
	public final void clearRefreshing() {

	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return null;
	}



	/**
	 * A single 300 ms countdown whose tick interval equals its length; all the work is in
	 * onFinish.
	 */
	public final class DelayedActionTimer extends CountDownTimer {
		private static final long CLICK_TIMEOUT = 300;

		public DelayedActionTimer() {
			super(CLICK_TIMEOUT, CLICK_TIMEOUT);
		}

		@Override
		public final void onFinish() {
			// Reads selectedPosition when the timer finishes, not when it started.
			TibbrUtils.openMessagePost(context, selectedPosition, subjectKey, userName,  subjectType, "s", false);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}

	// Callback of the special menu: animates the selected item and opens the post after a short delay
	@Override
	public final void bindView(int position, View view) {

		// The position is stored before the timer starts so that onFinish opens the latest
		// selection.
		selectedPosition = position;
		// Closes an open action drawer before the selected item plays its slide-in animation.
		if(actionDrawer.isOpened()) {
			actionDrawer.animateClose();
		}

		slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);

		view.startAnimation(slideInAnimation);	
		view.setClickable(true);
		view.setFocusable(true);

		// Delays the open so the slide-in animation can play. An earlier pending timer is cancelled.
		if(delayedActionTimer != null) {
			delayedActionTimer.cancel();
		}
		delayedActionTimer = new DelayedActionTimer();
		delayedActionTimer.start();
	}


	@Override
	public final void onPositionChanged(ExtendedListView l, int position, View v) {

	}

	// Callback method of net checker
	@Override
	public final void onNetworkChecked(Object result) {
		// Only NETOK marks the shared connection flag and loads the headers, passing false; any
		// other state shows a no-connection toast and loads nothing.
		if(result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			wallController.loadHeaders(false);
		} else {
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
		}
	}

	public final void hideSubscribeViews(ArrayList<String> subjectActions){
		// Views are hidden only when the actions include "subscribe" and the subject scope is
		// protected or private, compared ignoring case.
		if(subjectActions.contains("subscribe")
				&&( wallController.subject.scope.equalsIgnoreCase("protected")
						|| wallController.subject.scope.equalsIgnoreCase("private")))
		{
			wallController.headerContainer.setVisibility(View.GONE);
			wallController.nextButton.setVisibility(View.GONE);
			wallController.prevButton.setVisibility(View.GONE);
			wallController.headerScroll.setVisibility(View.GONE);
			// The fragment manager comes from the controller's context, which must be a
			// FragmentActivity for this cast.
			android.support.v4.app.FragmentManager manager = ((FragmentActivity)wallController.context).getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
			Fragment fragment = manager.findFragmentByTag("First");
			if(fragment!=null) {
				transaction.remove(fragment);
			}
			// Commits even when no "First" fragment was found, in which case the transaction is
			// empty.
			transaction.commit();
			findViewById(R.id.fragment_container).setVisibility(View.GONE);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Timing for this screen is recorded only when performance logging is enabled in the
		// settings.
		if(AppSettings.isPerformanceStatus()) {
			PerformanceLogger.getInstance(context);
			PerformanceLogger.startTiming("Subject");
		}

		View headerForWallScreen = getLayoutInflater().inflate(R.layout.view_header_for_subject_wall_new, null);
		setContentView(headerForWallScreen);

		versionString = AppSettings.getApiVersion();
		if(versionString.length()>3) {
			versionString = versionString.substring(0,3);
		}
		osVersion = Float.valueOf(versionString);

		// For a link ending in "/Subject/42/abc", the text between the scheme prefix and the last
		// slash gives subjectId 42, and the text after that slash gives subjectKey "abc". A
		// non-numeric id makes Integer.parseInt throw.
		if (getIntent().getData() != null){
			String data = getIntent().getData().toString();
			String linkScheme = "com.tibco.tibbr.android://tibbr/Subject/";
			// Open a specific subject with the given id from the URL
			String subjectIdString = data.substring(data.indexOf(linkScheme) + linkScheme.length(), data.lastIndexOf("/"));
			String keyString = data.substring(data.lastIndexOf("/")+1, data.length());
			subjectId = Integer.parseInt(subjectIdString);
			subjectKey = keyString;
		}

		headerHelper = new EmptyListHelper(context);


		arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);
		arcMenuContainer.setVisibility(View.GONE);
		// Queued so the layout runs once more after onCreate returns, on top of the direct call
		// below; the handler does not check the container's visibility.
		messageHandler.sendEmptyMessage(MSG_LAYOUT);

		ImageView backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// When this screen is the only activity in its task, the main activity is started
				// first so that leaving does not close the app.
				if(isTaskRoot()) {
					TibbrUtils.startMainActivity(UISubjectWallScreen.this);		
				}
				finish();
			}
		});

		menuIcon =(ImageView)findViewById(R.id.menu);
		menuIcon.setVisibility(View.GONE);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingTextView = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);

		subscriptionCountView = (TextView) findViewById(R.id.subscriptionCount);
		followingCountView = (TextView) findViewById(R.id.followingCount);
		followersCountView = (TextView) findViewById(R.id.followersCount);

		actionDrawer  = (SlidingDrawer) findViewById(R.id.subjectActionSlidingDrawer);

		updateOrientationLayout();

		final DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay(); 
		display.getMetrics(metrics);

		float density = getResources().getDisplayMetrics().density;

		int height= metrics.heightPixels;
		int width=metrics.widthPixels;
		wallWidth=metrics.widthPixels;

		updateWallLayout();


		inviteButton = (Button) findViewById(R.id.inviteButtom);

		cancelSubjectButton = (Button) findViewById(R.id.cancelSubjectActionButton);

		cancelSubjectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// This button closes the action drawer.
				actionDrawer.animateClose();
			}
		});

		// The drawer is clickable only while it is open, and the close listener below switches
		// that off again.
		actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public final void onDrawerOpened() {
				actionDrawer.setClickable(true);
			}
		});

		actionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public final void onDrawerClosed() {
				actionDrawer.setClickable(false);
			}
		});

		subjectParams = new Subject2();

		// An Integer "subjectId" extra overrides any id taken from the link; an extra of another
		// type fails this cast.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("subjectId")!= null) {
			subjectId = ((Integer) getIntent().getExtras().get("subjectId"))
				.intValue();

			// A stored login id of 0 sends the user to login with the subject id and a flag to
			// reopen it. The return skips the controller, network check and sync set-up.
			if(AppSettings.getLoggedInUserIdDefault()==0) {
				Intent intent = new Intent(UISubjectWallScreen.this,
						UILoginScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("subjectId", subjectId);
				intent.putExtra("isOpenSubjectLink",true);
				startActivity(intent);
				finish();
				return;
			}
			else {
				subjectId = ((Integer) getIntent().getExtras().get("subjectId"))
						.intValue();
			}
		}

		subjectParams.displayName = subjectKey;
		subjectParams.id = subjectId;

		subjectParams.name = userName;

		inviteButton = (Button) findViewById(R.id.inviteButtom);
		// The controller receives the inflated header view, the action drawer and the subject id,
		// and this activity becomes its forward delegate.
		wallController = new SubjectHeaderController(context, headerForWallScreen, actionDrawer, subjectId, activity);
		wallController.forwardDelegate = this;

		screenTitleView = (TextView) findViewById(R.id.screen_title_textView);
		screenTitleView.setVisibility(View.GONE);

		subjectLoader = new NetworkCheckTask(this, context);
		subjectLoader.execute(new Object[0]);

		// Sync for this subject starts only when the API version parses to 7.0 or higher.
		if(osVersion>=7.0) {
			// Start the sync
			SyncLauncher.startSyncFor(context, subjectId);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if(arcMenuContainer!=null) {
			if(arcMenuContainer.getVisibility() == View.VISIBLE) {
				updateWallLayout();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a pending delayed open from launching a post after the screen is
		// gone.
		if(delayedActionTimer != null) {
			delayedActionTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestFailed(final Object userData, IURLRequest request) {
		finish();
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// The header has loaded: show its counts (queued after the header set-up).
		messageHandler.sendEmptyMessage(MSG_UPDATE_COUNTS);
	}
}
